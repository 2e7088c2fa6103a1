/*
 * The app lock's passcode screen. With "action_enter_password" (MainActivity, at start and on
 * return) the stored code lets the user in through MainActivity.showMainFragment, and back leaves
 * the app, so the content is never uncovered without the code. With "action_set_password"
 * (Settings) a new code is typed twice, stored under "password" and the lock turned on; with
 * "action_disable_pass" (Settings) the current code turns the lock off. The listener (Settings) is
 * told of the last two. A wrong code is refused with a message and the screen stays.
 */
package com.dallavan.callrecorder.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.view.ToastUtils;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

public class PassCodeFragment extends BaseFragment {
    private static final String EXTRA_ACTION = "extra_action";

    private String action;
    private PasswordListener listener;
    /**
     * The new code typed the first time, waiting for its confirmation.
     */
    private String firstCode;
    private TextView titleText;
    private EditText codeEdit;

    public interface PasswordListener {
        void onPasswordSet();

        void onPasswordDisabled();
    }

    public static PassCodeFragment newInstance(String action, PasswordListener listener) {
        PassCodeFragment fragment = new PassCodeFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_ACTION, action);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        action = getArguments().getString(EXTRA_ACTION);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pass_code, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleText = view.findViewById(R.id.text_pass_title);
        codeEdit = view.findViewById(R.id.edit_pass_code);
        titleText.setText("action_set_password".equals(action) ? R.string.passcode_new : R.string.passcode_enter);
        view.findViewById(R.id.btn_pass_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCode();
            }
        });
    }

    private void checkCode() {
        SharedPreferences prefs = AppUtils.getPreferences(getActivity());
        String code = codeEdit.getText().toString();
        codeEdit.setText("");
        if ("action_set_password".equals(action)) {
            if (firstCode == null) {
                if (TextUtils.isEmpty(code)) {
                    ToastUtils.show(getActivity(), R.string.passcode_empty, Toast.LENGTH_SHORT);
                    return;
                }
                firstCode = code;
                titleText.setText(R.string.passcode_confirm);
            } else if (code.equals(firstCode)) {
                prefs.edit().putString("password", code).putBoolean("enable_app_lock", true).apply();
                // From STATE_INITIAL, MainActivity.onStop asks for the code the next time the app
                // leaves the foreground.
                MainActivity.lockState = MainActivity.STATE_INITIAL;
                listener.onPasswordSet();
                goBack();
            } else {
                firstCode = null;
                titleText.setText(R.string.passcode_new);
                ToastUtils.show(getActivity(), R.string.passcode_mismatch, Toast.LENGTH_SHORT);
            }
        } else if (!code.equals(prefs.getString("password", null))) {
            ToastUtils.show(getActivity(), R.string.passcode_wrong, Toast.LENGTH_SHORT);
        } else if ("action_disable_pass".equals(action)) {
            prefs.edit().putBoolean("enable_app_lock", false).apply();
            MainActivity.lockState = MainActivity.STATE_NO_LOCK;
            listener.onPasswordDisabled();
            goBack();
        } else {
            // STATE_INITIAL lets the splash go on to the main screen, and onStop turns it back
            // into STATE_PASSWORD_REQUIRED.
            MainActivity.lockState = MainActivity.STATE_INITIAL;
            ((MainActivity) requireActivity()).showMainFragment();
        }
    }

    @Override
    public void goBack() {
        // Back on the enter screen leaves the app instead of uncovering the content beneath.
        if ("action_enter_password".equals(action))
            requireActivity().finish();
        else
            super.goBack();
    }
}
