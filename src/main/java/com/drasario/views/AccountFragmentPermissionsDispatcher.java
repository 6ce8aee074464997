/*
 * Runs two photo-picking actions on an AccountFragment only once a storage read permission is
 * held; the gallery and camera paths both ask for READ_EXTERNAL_STORAGE. Each WithCheck method
 * calls the fragment action at once if the permission is already granted. Otherwise it parks the
 * action and its photo number in a static pending field and has the fragment request the
 * permission. The fragment must forward its permission result to onRequestPermissionsResult, which
 * runs the parked action on grant, may show a never-ask message on denial, and then clears the
 * field.
 */
package com.drasario.views;

import android.Manifest;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class AccountFragmentPermissionsDispatcher {

  /**
   * Request codes tie each permission result back to its action, so the two values must differ
   * from each other.
   */
  private static final int REQUEST_CHOOSEPHOTOFROMGALLERY = 0;

  private static final int REQUEST_CHOOSEPHOTOFROMCAMERA = 1;

  private static final String[] PERMISSION_CHOOSEPHOTOFROMGALLERY = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

  private static final String[] PERMISSION_CHOOSEPHOTOFROMCAMERA = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

  /**
   * Holds at most one waiting gallery action; a second call before the result arrives overwrites
   * the first. Being static, it is shared by every fragment instance.
   */
  private static GrantableRequest PENDING_CHOOSEPHOTOFROMGALLERY;

  private static GrantableRequest PENDING_CHOOSEPHOTOFROMCAMERA;

  private AccountFragmentPermissionsDispatcher() {
  }

  static void choosePhotoFromGalleryWithCheck(AccountFragment target, final int photoNumberSelected) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CHOOSEPHOTOFROMGALLERY)) {
      target.choosePhotoFromGallery(photoNumberSelected);
    } else {
      // Stored before the request is made, because the result callback reads this field to learn
      // which photo number to use.
      PENDING_CHOOSEPHOTOFROMGALLERY = new ChoosePhotoFromGalleryPermissionRequest(target, photoNumberSelected);
      target.requestPermissions(PERMISSION_CHOOSEPHOTOFROMGALLERY, REQUEST_CHOOSEPHOTOFROMGALLERY);
    }
  }

  static void choosePhotoFromCameraWithCheck(AccountFragment target, final int photoNumberSelected) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CHOOSEPHOTOFROMCAMERA)) {
      target.choosePhotoFromCamera(photoNumberSelected);
    } else {
      PENDING_CHOOSEPHOTOFROMCAMERA = new ChoosePhotoFromCameraPermissionRequest(target, photoNumberSelected);
      target.requestPermissions(PERMISSION_CHOOSEPHOTOFROMCAMERA, REQUEST_CHOOSEPHOTOFROMCAMERA);
    }
  }

  /**
   * Unknown request codes fall to default and change nothing.
   */
  static void onRequestPermissionsResult(AccountFragment target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CHOOSEPHOTOFROMGALLERY:
        // Apps targeting below API 23 that still lack the permission return here early, so the
        // pending field is not cleared on this path.
        if ((PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CHOOSEPHOTOFROMGALLERY))) {
          return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if(PENDING_CHOOSEPHOTOFROMGALLERY != null) {
            PENDING_CHOOSEPHOTOFROMGALLERY.grant();
          }
        } else {
          // After a denial, a false rationale flag is taken as a permanent denial and the fragment
          // shows its never-ask message; an ordinary denial shows nothing.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSION_CHOOSEPHOTOFROMGALLERY)) {
            target.showNeverAskForStoragePermissions();
          }
        }
        // Cleared on both grant and denial so a stale action cannot run on a later result.
        PENDING_CHOOSEPHOTOFROMGALLERY = null;
        break;
      case REQUEST_CHOOSEPHOTOFROMCAMERA:
        if ((PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CHOOSEPHOTOFROMCAMERA))) {
          return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if(PENDING_CHOOSEPHOTOFROMCAMERA != null) {
            PENDING_CHOOSEPHOTOFROMCAMERA.grant();
          }
        } else {
            if (!PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSION_CHOOSEPHOTOFROMCAMERA)) {
            target.showNeverAskForStoragePermissions();
          }
        }
        PENDING_CHOOSEPHOTOFROMCAMERA = null;
        break;
      default:
        break;
    }
  }

  private static final class ChoosePhotoFromGalleryPermissionRequest implements GrantableRequest {

    /**
     * Weak so the static pending field does not keep a destroyed fragment alive; grant and proceed
     * do nothing once it has been collected.
     */
    private final WeakReference<AccountFragment> weakTarget;
    private final int photoNumberSelected;

    private ChoosePhotoFromGalleryPermissionRequest(AccountFragment target, final int photoNumberSelected) {
      this.weakTarget = new WeakReference<AccountFragment>(target);
      this.photoNumberSelected = photoNumberSelected;
    }

    @Override
    public void grant() {
      AccountFragment target = weakTarget.get();
      if (target == null) return;
      target.choosePhotoFromGallery(photoNumberSelected);
    }

    @Override
    public void cancel() {
    }

    /**
     * Sends the same permission request again with the same code, so its result comes back through
     * the gallery branch.
     */
    @Override
    public void proceed() {
      AccountFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_CHOOSEPHOTOFROMGALLERY, REQUEST_CHOOSEPHOTOFROMGALLERY);
    }
  }

  private static final class ChoosePhotoFromCameraPermissionRequest implements GrantableRequest {

    private final WeakReference<AccountFragment> weakTarget;
    private final int photoNumberSelected;

    private ChoosePhotoFromCameraPermissionRequest(AccountFragment target, final int photoNumberSelected) {
      this.weakTarget = new WeakReference<AccountFragment>(target);
      this.photoNumberSelected = photoNumberSelected;
    }

    @Override
    public void grant() {
      AccountFragment target = weakTarget.get();
      if (target == null) return;
      target.choosePhotoFromCamera(photoNumberSelected);
    }

    @Override
    public void cancel() {
    }

    @Override
    public void proceed() {
      AccountFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_CHOOSEPHOTOFROMCAMERA, REQUEST_CHOOSEPHOTOFROMCAMERA);
    }
  }
}
