/*
 * Holds the custom permission name string as a static constant.
 */
package app.tools.phone.automatic.callrecorder;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String phonecall_app_second="fenvaro.permission.phonecall_app_second";
    }
}
