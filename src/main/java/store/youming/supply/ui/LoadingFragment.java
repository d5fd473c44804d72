/*
 * Fragment base that owns one reusable loading dialog, shown only while the fragment is added and
 * closed through CircularLoading.
 */
package store.youming.supply.ui;

import android.app.Dialog;

import androidx.fragment.app.Fragment;

import store.youming.supply.R;
import store.youming.supply.ui.views.CircularLoading;

public abstract class LoadingFragment extends Fragment {

    private Dialog loadingDialog;

    public void showLoadDialog() {
        if (isAdded()) {
            showLoadDialog(getString(R.string.requesting), true);
        }
    }

    public void showLoadDialog(String message, boolean canCancel) {
        if (isAdded()) {
            // The dialog is created on the first call only; later calls reshow it and ignore the
            // new message and canCancel.
            if (loadingDialog == null) {
                loadingDialog = CircularLoading.showLoadDialog(getContext(), message, canCancel);
            } else {
                loadingDialog.show();
            }
        }
    }

    /**
     * Also closes the dialog when the answer comes after the fragment was removed.
     */
    public void hideLoadDialog() {
        CircularLoading.closeDialog(loadingDialog);
    }

}
