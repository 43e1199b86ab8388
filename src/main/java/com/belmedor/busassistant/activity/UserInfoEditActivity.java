/*
 * Edits one user profile field, chosen by the "requestCode" int extra, and returns it to the
 * caller. The codes are 1 user name, 2 real name, 3 nickname, 4 sex and 5 ID number. initView sets
 * the title, hint, length limit and starting value for that code. The save button then checks the
 * input for the same code and calls setResult with the code as the result code, putting the
 * trimmed value under the extra key it was read from, then finishes. Sex uses two radio buttons in
 * place of the text box.
 */
package com.belmedor.busassistant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belmedor.busassistant.R;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.util.IDCardValidate;
import com.belmedor.busassistant.util.StringUtils;

import java.text.ParseException;

public class UserInfoEditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * A single Intent carries the result, and each save branch puts only its own key into it.
     */
    private Intent      intent = new Intent();
    private EditText    infoEdit;
    private Button      editSave;

    private RadioButton female;
    private RadioButton male;

    private LinearLayout ll_input;
    private LinearLayout ll_check;

    private ImageButton  btnBack;
    private TextView     txtTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info_edit_activity);
        initView();
    }

    /**
     * Replaces any existing input filters with one length limit; a length of zero or less leaves
     * the filters unchanged.
     */
    private void setEtCustomLength(int len) {
        if (len > 0) {
            infoEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(len) });
        }
    }

    private void initView() {
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        txtTitle = (TextView) findViewById(R.id.tvTitle);
        infoEdit = (EditText) findViewById(R.id.edit_user_info_edit);
        female = (RadioButton) findViewById(R.id.edit_user_info_rb_female);
        male = (RadioButton) findViewById(R.id.edit_user_info_rb_male);
        ll_input = (LinearLayout) findViewById(R.id.ll_input);
        ll_check = (LinearLayout) findViewById(R.id.ll_check);
        editSave = (Button) findViewById(R.id.user_info_edit_save);

        // A missing requestCode reads as 0 and falls to default, leaving the screen untitled; the
        // save button then also does nothing.
        switch (getIntent().getIntExtra("requestCode", 0)) {
            case 1:
                txtTitle.setText("用户名");
                infoEdit.setHint("输入最大长度为11位");
                setEtCustomLength(11);
                if (getIntent().hasExtra("userName")) {
                    infoEdit.setText(getIntent().getStringExtra("userName"));
                    // Puts the cursor after the prefilled text so typing continues at the end.
                    infoEdit.setSelection(getIntent().getStringExtra("userName").length());
                }
                break;
            case 2:
                txtTitle.setText("真实姓名");
                infoEdit.setHint("输入最大长度为11位");
                setEtCustomLength(11);
                if (getIntent().hasExtra("userRealName")) {
                    infoEdit.setText(getIntent().getStringExtra("userRealName"));
                    infoEdit.setSelection(getIntent().getStringExtra("userRealName").length());
                }
                break;
            case 3:
                txtTitle.setText("昵称");
                infoEdit.setHint("输入长度为2~10位");
                // The filter stops typing at 11 characters, while the 2 to 10 range is checked
                // only on save.
                setEtCustomLength(11);
                if (getIntent().hasExtra("userNickName")) {
                    infoEdit.setText(getIntent().getStringExtra("userNickName"));
                    infoEdit.setSelection(getIntent().getStringExtra("userNickName").length());
                }
                break;
            case 4:
                txtTitle.setText("性别");
                infoEdit.setHint("输入最大长度为11位");
                setEtCustomLength(11);
                if (getIntent().hasExtra("userSex")) {
                    // Any value other than exactly "女", including an empty one, checks the male
                    // button.
                    if ("女".equals(getIntent().getStringExtra("userSex"))) {
                        female.setChecked(true);
                    }
                    else {
                        male.setChecked(true);
                    }
                }
                // Shows the radio buttons and hides the text box, so the length filter set above
                // has no effect for this field.
                ll_check.setVisibility(View.VISIBLE);
                ll_input.setVisibility(View.GONE);
                break;
            case 5:
                txtTitle.setText("身份证号");
                infoEdit.setHint("输入最大长度为19位");
                // Only the length is limited while typing; the ID number itself is checked by
                // IDCardValidate on save.
                setEtCustomLength(19);
                if (getIntent().hasExtra("userCardid")) {
                    infoEdit.setText(getIntent().getStringExtra("userCardid"));
                    infoEdit.setSelection(getIntent().getStringExtra("userCardid").length());
                }
                break;
            default:
                break;
        }

        editSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // requestCode is read from the Intent again on each click; it is the same value
                // initView used to set up the screen.
                if (1 == getIntent().getIntExtra("requestCode", 0)) {

                    // The user name is only checked for emptiness after trimming; its length is
                    // already capped at 11 by the filter.
                    if (!TextUtils.isEmpty(infoEdit.getText().toString().trim())) {
                        intent.putExtra("userName", infoEdit.getText().toString().trim());
                        setResult(1, intent);
                        finish();
                    }
                    else {
                        showShortToast("用户名不能为空");
                    }

                }
                else if (2 == getIntent().getIntExtra("requestCode", 0)) {

                    if (TextUtils.isEmpty(infoEdit.getText().toString().trim())) {
                        showShortToast("真实姓名不能为空");
                        return;
                    }

                    // Real names go through the same StringUtils.isNickName check as nicknames.
                    if (!StringUtils.isNickName(infoEdit.getText().toString().trim())) {
                        showShortToast("姓名中不能包含特殊字符和数字!");
                        return;
                    }
                    intent.putExtra("userRealName", infoEdit.getText().toString().trim());
                    setResult(2, intent);
                    finish();
                }
                else if (3 == getIntent().getIntExtra("requestCode", 0)) {

                    if (TextUtils.isEmpty(infoEdit.getText().toString().trim())) {
                        showShortToast("昵称不能为空");
                        return;
                    }

                    // Length is counted after trimming, as the nickname is saved: " a " is 1.
                    if (infoEdit.getText().toString().trim().length() < 2 || infoEdit.getText().toString().trim().length() > 10) {
                        showShortToast("昵称长度在2~10");
                        return;
                    }
                    if (!StringUtils.isNickName(infoEdit.getText().toString().trim())) {
                        showShortToast("昵称中不能包含特殊字符和数字!");
                        return;
                    }
                    intent.putExtra("userNickName", infoEdit.getText().toString().trim());
                    setResult(3, intent);
                    finish();
                }
                else if (4 == getIntent().getIntExtra("requestCode", 0)) {

                    // Sex needs no validation: if female is not checked, male is returned, even
                    // when neither button is checked.
                    if (female.isChecked()) {
                        intent.putExtra("userSex", "女");
                        setResult(4, intent);
                        finish();
                    }
                    else {
                        intent.putExtra("userSex", "男");
                        setResult(4, intent);
                        finish();
                    }

                }
                else if (5 == getIntent().getIntExtra("requestCode", 0)) {
                    try {
                        // IDCardValidate returns a message, and an empty message counts as valid;
                        // a ParseException is only printed, so the screen stays open with no
                        // toast.
                        if (StringUtils.isEmpty(IDCardValidate.IDCardValidate(infoEdit.getText().toString().trim()))) {
                            intent.putExtra("userCardid", infoEdit.getText().toString().trim());
                            setResult(5, intent);
                            finish();
                        }
                        else {
                            showShortToast("请检查身份证号");
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            }

        });

    }

    @Override
    public void onClick(View v) {
        // Back finishes without calling setResult, so the caller gets the default canceled result
        // with no data.
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;

            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
