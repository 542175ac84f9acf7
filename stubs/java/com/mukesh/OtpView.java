// Stand-in for the OtpView library, which no registry here serves: a plain EditText that masks
// digits with the masking char and reports once as many digits as its item count are typed.
package com.mukesh;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

public class OtpView extends AppCompatEditText {
    private int itemCount = 4;
    private String maskingChar;
    private OnOtpCompletionListener listener;

    /**
     * Reads no layout attributes such as itemCount, unlike the library, so the count stays 4 until
     * setItemCount.
     */
    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (listener != null && s.length() == itemCount) {
                    listener.onOtpCompleted(s.toString());
                }
            }
        });
    }

    public void setItemCount(int count) {
        this.itemCount = count;
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(count)});
    }

    public void setMaskingChar(String maskingChar) {
        this.maskingChar = maskingChar;
        setTransformationMethod(maskingChar == null ? null : new PasswordTransformationMethod() {
            @Override
            public CharSequence getTransformation(CharSequence source, View view) {
                return source.toString().replaceAll(".", OtpView.this.maskingChar);
            }
        });
    }

    public void setItemBackground(Drawable background) {
        // Backs the whole field here, unlike the library, which draws it behind each digit box.
        setBackground(background);
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener) {
        this.listener = listener;
    }

    public interface OnOtpCompletionListener {
        void onOtpCompleted(String otp);
    }
}
