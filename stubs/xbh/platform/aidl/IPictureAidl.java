/*
 * Stand-in for the OEM picture interface of Hisense panels: the backlight level (0..100) and its
 * mode. Only the members XbhBacklightBridge calls are here.
 */
package xbh.platform.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IPictureAidl extends IInterface {
    int getBacklight();
    int getBacklightMode();
    boolean setBacklight(int value);
    boolean setBacklightMode(int mode);

    abstract class Stub extends Binder implements IPictureAidl {
        public Stub() { attachInterface(this, "xbh.platform.aidl.IPictureAidl"); }

        @Override public IBinder asBinder() { return this; }
    }
}
