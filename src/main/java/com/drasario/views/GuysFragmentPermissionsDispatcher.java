package com.drasario.views;

import android.os.Build;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Gates three GuysFragment loading methods behind the fine and coarse location permissions. Each
 * ...WithCheck method calls its target directly when both are already held. Otherwise it asks the
 * fragment to request them under its own request code (7, 8 or 9). The permission result must then
 * be passed to onRequestPermissionsResult, which routes by code to the method on grant or to one
 * of two denial messages. Only doLoad takes arguments, so they are parked in the static
 * PENDING_DOLOAD until that result arrives.
 */
final class GuysFragmentPermissionsDispatcher {

    private static final int REQUEST_UNARCHIVEMODELTHENDOLOAD = 7;

    private static final String[] PERMISSION_UNARCHIVEMODELTHENDOLOAD = new String[]{ "android.permission.ACCESS_FINE_LOCATION",  "android.permission.ACCESS_COARSE_LOCATION" };

    private static final int REQUEST_UNARCHIVEMODELORDOLOAD = 8;

    private static final String[] PERMISSION_UNARCHIVEMODELORDOLOAD = new String[]{ "android.permission.ACCESS_FINE_LOCATION",  "android.permission.ACCESS_COARSE_LOCATION" };

    private static final int REQUEST_DOLOAD = 9;

    private static final String[] PERMISSION_DOLOAD = new String[]{ "android.permission.ACCESS_FINE_LOCATION",  "android.permission.ACCESS_COARSE_LOCATION" };

    /**
     * Holds one pending doLoad at a time: a second doLoadWithCheck before the result arrives
     * replaces the first, so only the latest arguments are loaded.
     */
    private static GrantableRequest PENDING_DOLOAD;

    /**
     * Private constructor; only the static members are used.
     */
    private GuysFragmentPermissionsDispatcher() {
    }

    static void unarchiveModelThenDoLoadWithCheck(@NonNull GuysFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_UNARCHIVEMODELTHENDOLOAD)) {
            target.unarchiveModelThenDoLoad();
        } else {
            target.requestPermissions(PERMISSION_UNARCHIVEMODELTHENDOLOAD, REQUEST_UNARCHIVEMODELTHENDOLOAD);
        }
    }

    static void unarchiveModelOrDoLoadWithCheck(@NonNull GuysFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_UNARCHIVEMODELORDOLOAD)) {
            target.unarchiveModelOrDoLoad();
        } else {
            target.requestPermissions(PERMISSION_UNARCHIVEMODELORDOLOAD, REQUEST_UNARCHIVEMODELORDOLOAD);
        }
    }

    static void doLoadWithCheck(@NonNull GuysFragment target, boolean loadMore, int gridType) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_DOLOAD)) {
            target.doLoad(loadMore, gridType);
        } else {
            // Stored before the request so the arguments are available when the result for code 9
            // comes back.
            PENDING_DOLOAD = new DoLoadPermissionRequest(target, loadMore, gridType);
            target.requestPermissions(PERMISSION_DOLOAD, REQUEST_DOLOAD);
        }
    }

    static void onRequestPermissionsResult(@NonNull GuysFragment target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_UNARCHIVEMODELTHENDOLOAD:
                // For apps targeting below Android M, grantResults are not relied on. The
                // permission is checked directly and, if missing, the denial message is shown
                // without calling the target.
                if (PermissionUtils.getTargetSdkVersion(target.getActivity()) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_UNARCHIVEMODELTHENDOLOAD)) {
                    target.showDeniedForLocation();
                    break;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.unarchiveModelThenDoLoad();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSION_UNARCHIVEMODELTHENDOLOAD)) {
                    target.showNeverAskForLocationPermissions();
                } else {
                    target.showDeniedForLocation();
                }
                break;
            case REQUEST_UNARCHIVEMODELORDOLOAD:
                if (PermissionUtils.getTargetSdkVersion(target.getActivity()) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_UNARCHIVEMODELORDOLOAD)) {
                    target.showDeniedForLocation();
                    break;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.unarchiveModelOrDoLoad();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSION_UNARCHIVEMODELORDOLOAD)) {
                    target.showNeverAskForLocationPermissions();
                } else {
                    target.showDeniedForLocation();
                }
                break;
            case REQUEST_DOLOAD:
                if (PermissionUtils.getTargetSdkVersion(target.getActivity()) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_DOLOAD)) {
                    target.showDeniedForLocation();
                    break;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // A grant with no pending request loads nothing.
                    if (PENDING_DOLOAD != null) {
                        PENDING_DOLOAD.grant();
                    }
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSION_DOLOAD)) {
                    target.showNeverAskForLocationPermissions();
                } else {
                    target.showDeniedForLocation();
                }
                // Cleared on grant and on both denial paths, but not in the pre-M early break
                // above, where the request stays until replaced.
                PENDING_DOLOAD = null;
                break;
            default:
                break;
        }
    }

    /**
     * Captures doLoad's arguments for a deferred call. The fragment is held weakly so a pending
     * request does not keep it alive, and each action quietly does nothing once the fragment is
     * gone.
     */
    private static final class DoLoadPermissionRequest implements GrantableRequest {

        private final WeakReference<GuysFragment> weakTarget;

        private final boolean loadMore;

        private final int gridType;

        private DoLoadPermissionRequest(GuysFragment target, boolean loadMore, int gridType) {
            this.weakTarget = new WeakReference<>(target);
            this.loadMore = loadMore;
            this.gridType = gridType;
        }

        @Override
        public void proceed() {
            GuysFragment target = weakTarget.get();
            if (target == null) return;
            // Asks again under the same code, so the result flows back through the REQUEST_DOLOAD
            // case.
            target.requestPermissions(PERMISSION_DOLOAD, REQUEST_DOLOAD);
        }

        @Override
        public void cancel() {
            GuysFragment target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForLocation();
        }

        public void grant() {
            GuysFragment target = weakTarget.get();
            if (target == null) return;
            target.doLoad(loadMore, gridType);
        }
    }
}
