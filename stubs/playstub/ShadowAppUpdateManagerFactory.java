// Google Play's stand-in: a Robolectric shadow of AppUpdateManagerFactory (see README)
package playstub;

import android.app.Activity;
import android.content.*;

import com.google.android.play.core.appupdate.*;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {

    public static FakeAppUpdateManager store;

    @Implementation
    public static AppUpdateManager create(Context context) throws Exception {
        // With store.versionCode set, this stub returns a FakeAppUpdateManager that offers an
        // update only above the installed version code, where the library returns a Play
        // Store-backed manager.
        Integer offered = Integer.getInteger("store.versionCode");
        if (offered == null) {
            return Shadow.directlyOn(AppUpdateManagerFactory.class, "create", ClassParameter.from(Context.class, context));
        }
        store = new FakeAppUpdateManager(context) {
            @Override
            public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int requestCode) {
                // Play, unlike the fake, relaunches an immediate update in progress
                boolean shown = info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                        || super.startUpdateFlowForResult(info, type, activity, requestCode);
                if (shown) {
                    activity.startActivityForResult(new Intent("playstub.UPDATE_SCREEN"), requestCode);
                }
                return shown;
            }
        };
        if (offered > context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode()) {
            store.setUpdateAvailable(offered);
        } else {
            store.setUpdateNotAvailable();
        }
        return store;
    }
}
