/*
 * Guards the ConversationFragment actions that need runtime permissions. Each WithCheck method
 * runs the fragment action at once when the permissions are already held, and otherwise asks the
 * fragment to request them under a request code unique to that action. The fragment passes the
 * outcome to onRequestPermissionsResult, which uses the code to pick the action. It runs the
 * action if the grants pass, or shows a never-ask message when denied and no rationale should be
 * shown. Sending location also stores its argument in a static pending request that holds the
 * fragment weakly, and that field is cleared after a handled result.
 */
package com.drasario.views;

import android.view.View;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class ConversationFragmentPermissionsDispatcher {
    private static final String[] PERMISSION_COMPOSERACTIONBARSENDLOCATION = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Request codes 2 to 6 differ per action so onRequestPermissionsResult can tell which action a
     * result belongs to.
     */
    private static final int REQUEST_COMPOSERACTIONBARSENDLOCATION = 2;
    /**
     * Static, so only one pending location request exists; a newer request replaces the older one.
     */
    private static GrantableRequest PENDING_COMPOSERACTIONBARSENDLOCATION;
    /**
     * The four photo and video actions all need only READ_EXTERNAL_STORAGE, each under its own
     * request code.
     */
    private static final String[] PERMISSION_CHOOSEPHOTOFROMCAMERA = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
    private static final int REQUEST_CHOOSEPHOTOFROMCAMERA = 3;
    private static final String[] PERMISSION_CHOOSESINGLEPHOTOFROMGALLERY = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
    private static final int REQUEST_CHOOSESINGLEPHOTOFROMGALLERY = 4;
    private static final String[] PERMISSION_CHOOSEVIDEOFROMCAMERA = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
    private static final int REQUEST_CHOOSEVIDEOFROMCAMERA = 5;
    private static final String[] PERMISSION_CHOOSESINGLEVIDEOFROMGALLERY = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
    private static final int REQUEST_CHOOSESINGLEVIDEOFROMGALLERY = 6;

    private ConversationFragmentPermissionsDispatcher() {
    }

    static void composerActionBarSendLocationWithCheck(ConversationFragment target, View viewToShow) {
        if(PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_COMPOSERACTIONBARSENDLOCATION)) {
            target.composerActionBarSendLocation(viewToShow);
        } else {
            // The view is kept in the pending request because the action needs it once the
            // permission is granted later.
            PENDING_COMPOSERACTIONBARSENDLOCATION = new ComposerActionBarSendLocationPermissionRequest(target, viewToShow);
            target.requestPermissions(PERMISSION_COMPOSERACTIONBARSENDLOCATION, REQUEST_COMPOSERACTIONBARSENDLOCATION);
        }
    }

    static void choosePhotoFromCameraWithCheck(ConversationFragment target) {
        if(PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CHOOSEPHOTOFROMCAMERA)) {
            target.choosePhotoFromCamera();
        } else {
            // Storage actions keep no pending object; on grant the result handler calls the
            // fragment method again directly.
            target.requestPermissions(PERMISSION_CHOOSEPHOTOFROMCAMERA, REQUEST_CHOOSEPHOTOFROMCAMERA);
        }
    }

    static void chooseSinglePhotoFromGalleryWithCheck(ConversationFragment target) {
        if(PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CHOOSESINGLEPHOTOFROMGALLERY)) {
            target.chooseSinglePhotoFromGallery();
        } else {
            target.requestPermissions(PERMISSION_CHOOSESINGLEPHOTOFROMGALLERY, REQUEST_CHOOSESINGLEPHOTOFROMGALLERY);
        }
    }

    static void chooseVideoFromCameraWithCheck(ConversationFragment target) {
        if(PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CHOOSEVIDEOFROMCAMERA)) {
            target.chooseVideoFromCamera();
        } else {
            target.requestPermissions(PERMISSION_CHOOSEVIDEOFROMCAMERA, REQUEST_CHOOSEVIDEOFROMCAMERA);
        }
    }

    static void chooseSingleVideoFromGalleryWithCheck(ConversationFragment target) {
        if(PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CHOOSESINGLEVIDEOFROMGALLERY)) {
            target.chooseSingleVideoFromGallery();
        } else {
            target.requestPermissions(PERMISSION_CHOOSESINGLEVIDEOFROMGALLERY, REQUEST_CHOOSESINGLEVIDEOFROMGALLERY);
        }
    }

    /**
     * Unknown request codes fall to default and are ignored.
     */
    static void onRequestPermissionsResult(ConversationFragment target, int requestCode, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_COMPOSERACTIONBARSENDLOCATION:
                // For a target SDK below 23, a result is acted on only if the permissions are
                // actually held at this point.
                if((PermissionUtils.getTargetSdkVersion(target.getActivity()) >= 23 || PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_COMPOSERACTIONBARSENDLOCATION))) {
                    if(PermissionUtils.verifyPermissions(grantResults)) {
                        if(PENDING_COMPOSERACTIONBARSENDLOCATION != null) {
                            PENDING_COMPOSERACTIONBARSENDLOCATION.grant();
                        }
                    } else if(!PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSION_COMPOSERACTIONBARSENDLOCATION)) {
                        target.showNeverAskForLocationPermissions();
                    }

                    // Cleared whether the result was a grant or a denial, so a later result cannot
                    // replay this location request.
                    PENDING_COMPOSERACTIONBARSENDLOCATION = null;
                }
                break;
            case REQUEST_CHOOSEPHOTOFROMCAMERA:
                if((PermissionUtils.getTargetSdkVersion(target.getActivity()) >= 23 || PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CHOOSEPHOTOFROMCAMERA))) {
                    if(PermissionUtils.verifyPermissions(grantResults)) {
                        target.choosePhotoFromCamera();
                    } else if(!PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSION_CHOOSEPHOTOFROMCAMERA)) {
                        target.showNeverAskForStoragePermissions();
                    }
                }
                break;
            case REQUEST_CHOOSESINGLEPHOTOFROMGALLERY:
                if((PermissionUtils.getTargetSdkVersion(target.getActivity()) >= 23 || PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CHOOSESINGLEPHOTOFROMGALLERY))) {
                    if(PermissionUtils.verifyPermissions(grantResults)) {
                        target.chooseSinglePhotoFromGallery();
                    } else if(!PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSION_CHOOSESINGLEPHOTOFROMGALLERY)) {
                        target.showNeverAskForStoragePermissions();
                    }
                }
                break;
            case REQUEST_CHOOSEVIDEOFROMCAMERA:
                if((PermissionUtils.getTargetSdkVersion(target.getActivity()) >= 23 || PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CHOOSEVIDEOFROMCAMERA))) {
                    if(PermissionUtils.verifyPermissions(grantResults)) {
                        target.chooseVideoFromCamera();
                    } else if(!PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSION_CHOOSEVIDEOFROMCAMERA)) {
                        target.showNeverAskForStoragePermissions();
                    }
                }
                break;
            case REQUEST_CHOOSESINGLEVIDEOFROMGALLERY:
                if((PermissionUtils.getTargetSdkVersion(target.getActivity()) >= 23 || PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CHOOSESINGLEVIDEOFROMGALLERY))) {
                    if(PermissionUtils.verifyPermissions(grantResults)) {
                        target.chooseSingleVideoFromGallery();
                    } else if(!PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSION_CHOOSESINGLEVIDEOFROMGALLERY)) {
                        target.showNeverAskForStoragePermissions();
                    }
                }
            default:
                break;
        }

    }

    /**
     * Carries a deferred location send. The fragment is held through a WeakReference, so if it has
     * been collected, proceed and grant do nothing.
     */
    private static final class ComposerActionBarSendLocationPermissionRequest implements GrantableRequest {
        private final WeakReference<ConversationFragment> weakTarget;
        private final View viewToShow;

        private ComposerActionBarSendLocationPermissionRequest(ConversationFragment target, View viewToShow) {
            this.weakTarget = new WeakReference<>(target);
            this.viewToShow = viewToShow;
        }

        /**
         * Issues the same location permission request again under the same code, so its result
         * returns to the same case.
         */
        public void proceed() {
            ConversationFragment target = this.weakTarget.get();
            if(target == null) {
                return;
            }

            target.requestPermissions(PERMISSION_COMPOSERACTIONBARSENDLOCATION, REQUEST_COMPOSERACTIONBARSENDLOCATION);
        }

        public void cancel() {
        }

        /**
         * Runs the send action with the view captured when the request was created.
         */
        public void grant() {
            ConversationFragment target = this.weakTarget.get();
            if(target == null) {
                return;
            }

            target.composerActionBarSendLocation(this.viewToShow);
        }
    }
}
