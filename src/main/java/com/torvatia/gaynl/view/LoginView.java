/*
 * A scrollable login form that exposes the typed username and password and tells a listener which
 * of its two buttons was pressed. Field and button references are taken once the layout has
 * inflated. showLoginFields fades in the inputs and buttons the first time it runs.
 */
package com.torvatia.gaynl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.torvatia.gaynl.R;

public class LoginView extends ScrollView implements View.OnClickListener {
    @SuppressWarnings("unused")
    private static final String TAG = LoginView.class.getSimpleName();

    public interface ViewListener {
        public void loginButtonPressed();

        public void registerButtonPressed();
    }

    private Context mContext;
    private ViewListener mViewListener;
    private EditText mUserField;
    private EditText mPassField;
    private Button mLoginButton;
    private Button mRegisterButton;

    public void setViewListener(ViewListener viewListener) {
        mViewListener = viewListener;
    }

    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mUserField = (EditText) findViewById(R.id.ETUsername);
        mPassField = (EditText) findViewById(R.id.ETPassword);

        mLoginButton = (Button) findViewById(R.id.BLogin);
        mRegisterButton = (Button) findViewById(R.id.BRegister);

        mLoginButton.setOnClickListener(this);
        mRegisterButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Only the login and register buttons use this view as their click listener, so any click
        // that is not from the login button is treated as register.
        if (v == mLoginButton) {
            if (mViewListener != null) {
                mViewListener.loginButtonPressed();
            }
        } else {
            if (mViewListener != null) {
                mViewListener.registerButtonPressed();
            }
        }
    }

    public void showLoginFields() {
        // The username field's visibility stands for the whole form. Once it is shown, later calls
        // skip the animation.
        if (mUserField.getVisibility() != VISIBLE) {
            // One animation object is loaded, reset and started on all four views so they fade in
            // together.
            Animation fadeIn = AnimationUtils.loadAnimation(mContext,
                    R.anim.fade_in);
            fadeIn.reset();

            mUserField.startAnimation(fadeIn);
            mUserField.setVisibility(VISIBLE);

            mPassField.startAnimation(fadeIn);
            mPassField.setVisibility(VISIBLE);

            mLoginButton.startAnimation(fadeIn);
            mLoginButton.setVisibility(VISIBLE);

            mRegisterButton.startAnimation(fadeIn);
            mRegisterButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Both getters read the fields at call time, so they return whatever is typed when the
     * listener asks for it.
     */
    public String getUsername() {
        return mUserField.getText().toString();
    }

    public String getPassword() {
        return mPassField.getText().toString();
    }
}
