/*
 * Lets the user change their password: the current password is entered once and the new one twice.
 * changeMyPassword checks that no field is empty and that both new entries match, Base64-encodes
 * the trimmed values and runs a ResetMyPasswordSaver on a new thread. The saver calls finished
 * through the onFinishedLoading interface, which hides the progress bar; both validation failures
 * show a Toast and hide it at once.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.async.ResetMyPasswordSaver;

public class ResetMyPassword extends Activity implements ResetMyPasswordSaver.onFinishedLoading {

    private EditText actualPassword;
    private EditText newPassword;
    private EditText repeatPassword;
    /**
     * Filled by validateFieldsEmpty with the prompt to show when a field is empty.
     */
    private StringBuilder message;
    private String actualPasswordTxt;
    private String newPasswordTxt;
    private String repeatPasswordTxt;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_my_password);
        actualPassword = (EditText)findViewById(R.id.actualPassword);
        newPassword = (EditText)findViewById(R.id.newPassword);
        repeatPassword = (EditText)findViewById(R.id.repeatPassword);
        progressBar = (ProgressBar)findViewById(R.id.loadingAnimation_restos);
    }

    public void changeMyPassword(View view){
        // The bar is shown before validation, so every failure branch below must hide it again.
        progressBar.setVisibility(View.VISIBLE);
        try {
            if(validateFieldsEmpty()){
                // The match is checked on the raw text while encoding uses trimmed text, so "abc "
                // and "abc" count as different here.
                if (newPassword.getText().toString().equals(repeatPassword.getText().toString())){
                    // UTF-8 bytes are encoded with NO_WRAP (no line breaks) and URL_SAFE ('-' and
                    // '_' instead of '+' and '/'); padding is kept, so "ab" becomes "YWI=".
                    actualPasswordTxt = Base64.encodeToString(actualPassword.getText().toString().trim().getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
                    newPasswordTxt = Base64.encodeToString(newPassword.getText().toString().trim().getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
                    repeatPasswordTxt = Base64.encodeToString(repeatPassword.getText().toString().trim().getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
                    // Only the current and new values go to the saver; the repeated value has
                    // already been compared above.
                    ResetMyPasswordSaver resetMyPasswordSaver = new ResetMyPasswordSaver(this, actualPasswordTxt, newPasswordTxt);
                    resetMyPasswordSaver.setOnFinishedLoading(this);
                    new Thread(resetMyPasswordSaver).start();
                }else {
                    Toast.makeText(getApplicationContext(), "Las contraseñas no coinciden", Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                }
            }else{
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void finished() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Checks the fields in order and reports only the first empty one, e.g. an empty current
     * password gives "introduzca su actual contraseña".
     */
    private boolean validateFieldsEmpty() {
        message = new StringBuilder();
        boolean res = true;
        if (actualPassword.getText().toString().isEmpty()) {
            message.append("su actual contraseña");
            res = false;
        } else if (newPassword.getText().toString().isEmpty()) {
            message.append("su nueva contraseña");
            res = false;
        }else if(repeatPassword.getText().toString().isEmpty()){
            // The repeat field uses the same text as the new-password field, so both cases produce
            // the same prompt.
            message.append("su nueva contraseña");
            res = false;
        }
        // The prefix is inserted even when all fields are filled; the message is then simply not
        // shown.
        message.insert(0, "introduzca ");
        return res;
    }
}
