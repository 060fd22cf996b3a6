/*
 * Drives LauncherActivity through the Robolectric activity lifecycle against a stub contacts
 * provider and the app's own recordings database. Each test seeds rows or contacts, launches from
 * the manifest's launcher intent, and inspects the result. It checks the three pager sections,
 * their RecyclerViews, the search view, the contact filter switches and radio group, and the
 * permission requests the activity makes. Lists fill asynchronously, so checks wait through
 * TestSupport.waitUntil before reading item counts, and rowText forces a layout so view holders
 * exist. tearDown ends a launched activity through pause, stop and destroy before resetting shared
 * singletons.
 */
package net.fenvaro.phonecallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.tools.phone.automatic.callrecorder.R;

import java.util.Calendar;

import net.fenvaro.phonecallrecorder.data.ComboPreferences;
import net.fenvaro.phonecallrecorder.data.PhoneCallRecordDBHelper;
import net.fenvaro.phonecallrecorder.stubs.ContactsStubProvider;
import net.fenvaro.phonecallrecorder.ui.AllRecordedSection;
import net.fenvaro.phonecallrecorder.ui.ContactsFilterSectionContacts;
import net.fenvaro.phonecallrecorder.ui.ContactsFilterSectionUnknown;
import net.fenvaro.phonecallrecorder.ui.FavoriteSection;
import net.fenvaro.phonecallrecorder.ui.RecordedListAdapter;
import net.fenvaro.phonecallrecorder.ui.SectionContactsFilters;
import net.fenvaro.phonecallrecorder.ui.widget.ExtraViewPager;
import net.fenvaro.phonecallrecorder.ui.widget.RecyclerViewHeadersDecoration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private ContactsStubProvider contacts;
    private ActivityController<LauncherActivity> controller;
    private LauncherActivity activity;

    @Before
    public void setUp() {
        // Registered before each test so the app's contact queries reach the stub that the tests
        // fill.
        contacts = ContactsStubProvider.register();
    }

    @After
    public void tearDown() throws Exception {
        // Tests that never build an activity leave the controller null.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        TestSupport.resetSingletons();
    }

    private void launch() {
        // Resolving the launcher intent proves the manifest's launcher entry targets
        // LauncherActivity; setup then takes the activity through create, start and resume and
        // makes it visible.
        Intent intent = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
        assertEquals(LauncherActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * Returns the first fragment of the given type among the activity's fragments and fails the
     * test if there is none.
     */
    private <T extends Fragment> T section(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private RecyclerView list(Fragment section) {
        return (RecyclerView) section.getView().findViewById(R.id.listView);
    }

    /**
     * Measuring and laying out at 480 by 4000 pixels makes the RecyclerView bind enough rows for
     * findViewHolderForAdapterPosition to find the requested one; a row that is not laid out would
     * give null.
     */
    private String rowText(RecyclerView list, int position, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Returns a local-time timestamp for a day and time in a fixed month, with seconds set to
     * zero, so tests can place recordings on the same or adjacent days.
     */
    private static long at(int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(2026, Calendar.MARCH, day, hour, minute, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Finds the search action's view in the toolbar menu and sets its text without submitting, so
     * only the text-change path runs.
     */
    private void search(String text) {
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        searchView.setQuery(text, false);
    }

    @Test
    public void startShowsThreePagesStartsServicesAndAsksForRecordingPermissions() {
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        launch();
        ExtraViewPager pager = (ExtraViewPager) activity.findViewById(R.id.pager);
        // The pager holds three sections, and the second one is titled Favorites.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Favorites", pager.getAdapter().getPageTitle(1));
        java.util.Set<String> started = new java.util.HashSet<>();
        // Drains the queue of started services, so the recorder and the clean-up service are found
        // whatever order they started in.
        for (Intent service; (service = shadowOf(TestSupport.app()).getNextStartedService()) != null; ) {
            started.add(service.getComponent().getClassName());
        }
        assertTrue(started.contains(PhoneCallRecordService.class.getName()));
        assertTrue(started.contains(CleanAllService.class.getName()));
        // READ_CONTACTS was granted beforehand, yet the last request still asks for audio
        // recording and storage.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.RECORD_AUDIO));
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void rotationKeepsTheActivityAndItsPages() {
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        launch();
        android.content.res.Configuration landscape = new android.content.res.Configuration(activity.getResources().getConfiguration());
        landscape.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // The same instance comes back, so the activity handles the rotation without being
        // recreated, and all three sections must still have their views.
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        assertNotNull(section(AllRecordedSection.class).getView());
        assertNotNull(section(FavoriteSection.class).getView());
        assertNotNull(section(SectionContactsFilters.class).getView());
    }

    @Test
    public void recreationAndANewViewKeepTheRecordingsAndContacts() throws Exception {
        TestSupport.addRecording("kept", at(10, 9, 0), "5551", false, null, new byte[1]);
        // loadContacts launches the activity and waits for three contact rows before the
        // recreation.
        loadContacts();
        controller.recreate();
        activity = controller.get();
        SectionContactsFilters page = section(SectionContactsFilters.class);
        // After recreation, the filters page's child list must load the three contact numbers
        // again.
        TestSupport.waitUntil(() -> list(page.getChildFragmentManager().getFragments().get(0)).getAdapter().getItemCount() == 3);
        // Only the new pages' record observers are left.
        assertEquals(2, shadowOf(activity.getContentResolver()).getContentObservers(PhoneCallRecordDBHelper.RecordColumns.CONTENT_URI).size());

        // Detaching and reattaching the All section rebuilds its view. The new list must show the
        // one recording under its day header, which makes two items.
        Fragment all = section(AllRecordedSection.class);
        activity.getSupportFragmentManager().beginTransaction().detach(all).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(all).commitNow();
        TestSupport.waitUntil(() -> list(all).getAdapter() != null && list(all).getAdapter().getItemCount() == 2);
    }

    @Test
    public void startAsksForContactsAndCallLogAndItsGrantLoadsTheFiltersPage() throws Exception {
        contacts.addContact("Bob", null, "7770");
        // Running only create lets the start-up permission request be inspected before the rest of
        // the lifecycle.
        controller = Robolectric.buildActivity(LauncherActivity.class).create();
        activity = controller.get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).containsAll(java.util.Arrays.asList(
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG)));
        controller.start().postCreate(null).resume().visible();
        SectionContactsFilters page = section(SectionContactsFilters.class);
        // Android answers the page's overlapping request empty; a search there changes nothing.
        page.onRequestPermissionsResult(103, new String[0], new int[0]);
        ((ExtraViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // A search on the contacts page before any grant must not add a child list.
        search("Bob");
        assertEquals(0, page.getChildFragmentManager().getFragments().size());

        // Answers the activity's request with code 101 and all-zero results, which equal
        // PERMISSION_GRANTED, after really granting the permissions; this makes the contacts page
        // load its child list.
        shadowOf(TestSupport.app()).grantPermissions(asked);
        activity.onRequestPermissionsResult(101, asked, new int[asked.length]);
        TestSupport.waitUntil(() -> page.getChildFragmentManager().getFragments().size() == 1);
    }

    @Test
    public void allRecordingsAreGroupedByDayNewestFirstAndFollowNewRows() throws Exception {
        // Three recordings span two days. 'late' and 'early' fall on the 10th, and 'after
        // midnight' falls ten minutes into the 11th, so it must be grouped under the later day.
        long phone = TestSupport.addPhone("5551", "Ann", 0, 0, 1);
        TestSupport.addRecording("late", at(10, 23, 50), "5551", false, phone, new byte[1]);
        TestSupport.addRecording("early", at(10, 8, 0), "5552", false, null, new byte[1]);
        TestSupport.addRecording("after midnight", at(11, 0, 10), "5553", true, null, new byte[1]);
        launch();
        RecyclerView list = list(section(AllRecordedSection.class));
        // Two day headers plus three rows give five items. Because the newest come first, day 11
        // heads position 0 and 'late' comes before 'early' within day 10.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        assertEquals("11", rowText(list, 0, R.id.day));
        assertEquals("after midnight", rowText(list, 1, android.support.design.R.id.title));
        assertEquals("10", rowText(list, 2, R.id.day));
        assertEquals("late", rowText(list, 3, android.support.design.R.id.title));
        assertEquals("Ann,5551", rowText(list, 3, R.id.subtitle));
        assertEquals("00:01:01", rowText(list, 3, R.id.duration));
        // 'early' has no phone row, so its subtitle shows 'Unknown' before the number.
        assertEquals("Unknown,5552", rowText(list, 4, R.id.subtitle));
        // When rows exist, the empty-list hint is hidden but keeps its layout space.
        assertEquals(View.INVISIBLE, section(AllRecordedSection.class).getView().findViewById(R.id.friend_hint).getVisibility());
        // The sticky day header and the divider from the layout's divider attribute draw over the rows.
        assertEquals(2, list.getItemDecorationCount());
        // Drawing onto a bitmap of the list's size runs the decorations' drawing code.
        list.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 4000, android.graphics.Bitmap.Config.ARGB_8888)));
        // The sticky header is laid out at the list's width after its day is set.
        java.lang.reflect.Field field = RecyclerViewHeadersDecoration.class.getDeclaredField("mHeader");
        field.setAccessible(true);
        // The order of the two decorations is not relied on; whichever one is the headers
        // decoration gets read.
        View header = (View) field.get(list.getItemDecorationAt(0) instanceof RecyclerViewHeadersDecoration
                ? list.getItemDecorationAt(0) : list.getItemDecorationAt(1));
        TextView day = (TextView) header.findViewById(R.id.day);
        assertEquals("11", day.getText().toString());
        assertEquals(list.getWidth(), header.getWidth());
        assertTrue(day.getWidth() >= day.getPaint().measureText("11"));

        // A newer recording on day 12 adds a header and a row, giving 7 items, and lands at
        // position 1 under that header; the list follows the provider's change without a relaunch.
        TestSupport.addRecording("new", at(12, 9, 0), "5554", false, null, new byte[1]);
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 7);
        assertEquals("new", rowText(list, 1, android.support.design.R.id.title));

        // An adapter's own cursor, requeried after a new row, is parsed again.
        Cursor cursor = activity.getContentResolver().query(PhoneCallRecordDBHelper.CallPhoneJoinColumns.CONTENT_URI, null, null, null, "date DESC");
        // A separate adapter on its own cursor shows 7 items once parsed. It shows 8 after requery
        // picks up 'newer', a day-12 row that needs no new header.
        RecordedListAdapter adapter = new RecordedListAdapter(activity, cursor);
        TestSupport.waitUntil(() -> adapter.getItemCount() == 7);
        TestSupport.addRecording("newer", at(12, 10, 0), "5555", false, null, new byte[1]);
        cursor.requery();
        TestSupport.waitUntil(() -> adapter.getItemCount() == 8);
        cursor.close();
    }

    @Test
    public void emptyListsShowTheirHints() throws Exception {
        launch();
        // The hints are read only once the Favorites list has received its adapter.
        TestSupport.waitUntil(() -> list(section(FavoriteSection.class)).getAdapter() != null);
        TextView all = (TextView) section(AllRecordedSection.class).getView().findViewById(R.id.friend_hint);
        TextView favorites = (TextView) section(FavoriteSection.class).getView().findViewById(R.id.friend_hint);
        assertEquals(View.VISIBLE, all.getVisibility());
        assertEquals("No recordings yet", all.getText().toString());
        assertEquals("No favorite recordings yet", favorites.getText().toString());
    }

    @Test
    public void favoritesShowOnlyFavoriteRows() throws Exception {
        // Only 'kept' is a favorite, so the section holds its day header and that row, which makes
        // 2 items.
        TestSupport.addRecording("kept", at(10, 9, 0), "5551", true, null, new byte[1]);
        TestSupport.addRecording("plain", at(10, 10, 0), "5552", false, null, new byte[1]);
        launch();
        RecyclerView list = list(section(FavoriteSection.class));
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals("kept", rowText(list, 1, android.support.design.R.id.title));
    }

    @Test
    public void searchFiltersTheRecordingsShown() throws Exception {
        long phone = TestSupport.addPhone("5551", "Ann", 0, 0, 1);
        TestSupport.addRecording("monday call", at(10, 9, 0), "5551", false, phone, new byte[1]);
        TestSupport.addRecording("other", at(10, 10, 0), "7770", false, null, new byte[1]);
        launch();
        RecyclerView list = list(section(AllRecordedSection.class));
        // Both recordings share day 10, so the list holds one header plus two rows.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);

        // Each query matches one recording through a different field: part of its number, part of
        // its file name, or the contact name from its phone row. A filtered result holds only that
        // row and no header, so the count is 1 and the title sits at position 0.
        String[][] cases = { { "777", "other" }, { "monday", "monday call" }, { "Ann", "monday call" } };
        for (String[] c : cases) {
            search(c[0]);
            TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 1);
            assertEquals(c[0], c[1], rowText(list, 0, android.support.design.R.id.title));
        }
        // A query that matches nothing empties the list, and an empty query brings back the header
        // and both rows.
        search("nothing like it");
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 0);
        search("");
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 3);
    }

    /**
     * Shared setup for the contacts page. It grants READ_CONTACTS and adds Ann with two numbers,
     * Bob with one, and a contact with no number. It then launches and waits for a single child
     * list with three rows, one per number; the numberless contact adds none.
     */
    private RecyclerView loadContacts() throws Exception {
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        contacts.addContact("Ann", null, "5551", "5552");
        contacts.addContact("Bob", null, "7770");
        contacts.addContact("No number", null);
        launch();
        TestSupport.waitUntil(() -> section(SectionContactsFilters.class).getChildFragmentManager().getFragments().size() == 1);
        Fragment shown = section(SectionContactsFilters.class).getChildFragmentManager().getFragments().get(0);
        RecyclerView list = list(shown);
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 3);
        return list;
    }

    @Test
    public void contactsPageListsEachNumberAndSwitchesWriteTheirFlag() throws Exception {
        RecyclerView list = loadContacts();
        // Each number gets its own row, so position 1 shows Ann's 5552 and position 2 shows Bob's
        // 7770.
        assertEquals("Ann", rowText(list, 1, R.id.contacts_name));
        assertEquals("5552", rowText(list, 1, R.id.phone_number));
        View row = list.findViewHolderForAdapterPosition(2).itemView;
        // Bob has no photo, yet the photo view still holds a drawable.
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.photo)).getDrawable());
        SwitchCompat filter = (SwitchCompat) row.findViewById(R.id.switch_filter);
        assertEquals(true, filter.isChecked());
        // Clicking the row turns its switch off and writes all_call_filter 0 into the phone row
        // for 7770.
        row.performClick();
        try (Cursor phone = TestSupport.app().getContentResolver().query(PhoneCallRecordDBHelper.PhoneColumns.CONTENT_URI,
                new String[] { "all_call_filter" }, "phone_number = ?", new String[] { "7770" }, null)) {
            assertTrue(phone.moveToFirst());
            assertEquals(0, phone.getInt(0));
        }
        // Without a phone row each switch shows the All flag a contact's number gets: on.
        TestSupport.app().getContentResolver().delete(PhoneCallRecordDBHelper.PhoneColumns.CONTENT_URI, null, null);
        list.getAdapter().notifyDataSetChanged();
        for (int i = 0; i < 3; i++) {
            rowText(list, i, R.id.phone_number);
            assertTrue(((SwitchCompat) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.switch_filter)).isChecked());
        }

        ((ExtraViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // Search on the contacts page matches numbers and names: '555' keeps Ann's two rows, and
        // 'Bob' keeps his one.
        search("555");
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        search("Bob");
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("7770", rowText(list, 0, R.id.phone_number));
    }

    @Test
    public void filterModeIsStoredShownAndHandedToTheRecorder() throws Exception {
        RecyclerView list = loadContacts();
        SectionContactsFilters page = section(SectionContactsFilters.class);
        ((RadioGroup) page.getView().findViewById(R.id.filters_group)).check(R.id.radio_contacts);
        TestSupport.waitUntil(() -> page.getChildFragmentManager().getFragments().get(0) instanceof ContactsFilterSectionContacts);
        assertEquals(2, ComboPreferences.fromContext(activity).getContactsFilterMode());

        // The recorder the screen is bound to now skips unknown numbers.
        TestSupport.grantRecordPermissions();
        // The recorder's PhoneStateListener, taken from the shadow TelephonyManager, is called
        // directly with off-hook and then idle for a number that is not a contact.
        android.telephony.PhoneStateListener recorder = shadowOf((android.telephony.TelephonyManager)
                activity.getSystemService(android.content.Context.TELEPHONY_SERVICE)).getListener();
        recorder.onCallStateChanged(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK, "999");
        recorder.onCallStateChanged(android.telephony.TelephonyManager.CALL_STATE_IDLE, "999");
        assertEquals(0, TestSupport.count(PhoneCallRecordDBHelper.RecordColumns.CONTENT_URI, null));
    }

    @Test
    public void storedFilterModeIsRestored() throws Exception {
        // Mode 3, stored before launch, must bring back the Unknown child list with its radio
        // button checked.
        ComboPreferences.fromContext(TestSupport.app()).setContactsFilterMode(3);
        loadContacts();
        SectionContactsFilters page = section(SectionContactsFilters.class);
        assertTrue(page.getChildFragmentManager().getFragments().get(0) instanceof ContactsFilterSectionUnknown);
        assertEquals(R.id.radio_unknown, ((RadioGroup) page.getView().findViewById(R.id.filters_group)).getCheckedRadioButtonId());
    }

    @Test
    public void contactsStayUnloadedUntilReadContactsIsGranted() throws Exception {
        contacts.addContact("Ann", null, "5551");
        launch();
        SectionContactsFilters page = section(SectionContactsFilters.class);
        // READ_CONTACTS is not granted, so a denied result must keep the child list away and leave
        // the loading view showing.
        TestSupport.waitUntil(() -> true);
        page.onRequestPermissionsResult(103, new String[] { Manifest.permission.READ_CONTACTS },
                new int[] { PackageManager.PERMISSION_DENIED });
        // The pause and the second wait give any load the denial might start time to reach the
        // page before the checks run.
        Thread.sleep(200);
        TestSupport.waitUntil(() -> true);
        assertEquals(0, page.getChildFragmentManager().getFragments().size());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.loading).getVisibility());

        // Once the permission is really granted, the same request code with a granted result loads
        // one child list.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        page.onRequestPermissionsResult(103, new String[] { Manifest.permission.READ_CONTACTS },
                new int[] { PackageManager.PERMISSION_GRANTED });
        TestSupport.waitUntil(() -> page.getChildFragmentManager().getFragments().size() == 1);
        assertNotNull(page.getChildFragmentManager().getFragments().get(0));
    }
}
