/*
 * Shows the customer-service contact text held on the cached user, and copies that text to the
 * clipboard when the copy label is tapped.
 */
package store.youming.supply.ui.me;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.hawk.Hawk;

import store.youming.supply.R;
import store.youming.supply.beans.User;
import store.youming.supply.ui.LoadingFragment;

public class ContactFragment extends LoadingFragment {
    String TAG = ContactFragment.class.getSimpleName();

    TextView tvCustomerService;
    /**
     * Defaults to an empty string, so the label and the clipboard get empty text when no user is
     * stored in Hawk.
     */
    String contactInfo = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_contact, container, false);

        tvCustomerService = root.findViewById(R.id.tv_customer_service);

        var user = (User) Hawk.get("YM_USER");
        if (user != null) {
            contactInfo = user.getContactInfo();
        }
        tvCustomerService.setText(contactInfo);

        root.findViewById(R.id.tv_copy).setOnClickListener(this::copyCotactInfo);

        return root;
    }

    private void copyCotactInfo(View view) {
        ClipboardManager manager = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip gets no label. The text copied is the same contactInfo shown on screen, read
        // when the view was created.
        ClipData data = ClipData.newPlainText(null, contactInfo);
        manager.setPrimaryClip(data);

        Toast.makeText(requireContext(), R.string.me_contact_copied, Toast.LENGTH_SHORT).show();
    }
}
