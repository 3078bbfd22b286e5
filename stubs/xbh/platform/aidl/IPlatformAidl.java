/*
 * Stand-in for the OEM platform interface of Hisense panels (xbh.platform.aidl), which the OEM
 * firmware registers as the "XbhMiddleware" system service. Only the members XbhBacklightBridge
 * looks up are here, for callers in the same process.
 */
package xbh.platform.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IPlatformAidl extends IInterface {
    IPictureAidl getPicInterface();

    abstract class Stub extends Binder implements IPlatformAidl {
        public Stub() { attachInterface(this, "xbh.platform.aidl.IPlatformAidl"); }

        public static IPlatformAidl asInterface(IBinder binder) {
            return binder == null ? null : (IPlatformAidl) binder.queryLocalInterface("xbh.platform.aidl.IPlatformAidl");
        }

        @Override public IBinder asBinder() { return this; }
    }
}
