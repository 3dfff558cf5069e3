/*
 * Builds two custom dialogs. One confirms deleting a file and reports the result through a
 * DeleteListener. The other either sets a new PIN from two matching entries or checks an entered
 * PIN against the one stored under key_pin. Both dialogs can be cancelled, and they report only
 * through their listeners, so closing one with back or the cancel button calls no listener.
 */
package app.util;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dravelor.reyad.record.R;

import java.io.File;

public class DialogUtils {

  public static void showDeleteDialog(final Context context, final String path,
      final DeleteListener listener) {
    final Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCancelable(true);
    dialog.setContentView(R.layout.alert_dialog);
    ((TextView) dialog.findViewById(R.id.title)).setText(R.string.delete_confirmation);
    dialog.findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    ((Button) dialog.findViewById(R.id.left_btn)).setText(R.string.cancel_btn);
    ((Button) dialog.findViewById(R.id.right_btn)).setText(R.string.ok_btn);
    dialog.findViewById(R.id.right_btn).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dialog.dismiss();
        File file = new File(path);
        // A path that no longer exists calls neither listener, so the caller gets no callback in
        // that case.
        if (file.exists()) {
          if (file.delete()) {
            listener.onDeleted(path);
          } else {
            listener.onDeleteFailed();
          }
        }
      }
    });
    dialog.show();
  }

  public static void showPinDialog(final Context context, final PinListener listener, final boolean existingPin) {
    final Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCancelable(true);
    dialog.setContentView(R.layout.set_pin_layout);
    final EditText enterPin = (EditText) dialog.findViewById(R.id.enter_pin_edit);
    final EditText retypePin = (EditText) dialog.findViewById(R.id.retype_pin_edit);
    Button setPinBtn = (Button) dialog.findViewById(R.id.set_pin_btn);
    // With an existing PIN the dialog asks once and only checks it; otherwise both fields must be
    // filled and must match.
    if (existingPin) {
      retypePin.setVisibility(View.GONE);
      setPinBtn.setText("Ok");
    }
    setPinBtn.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View view) {
        // In new-PIN mode, if either field is empty, both fields are marked with errors.
        if (!existingPin && (
                TextUtils.isEmpty(enterPin.getText().toString()) || TextUtils.isEmpty(retypePin.getText().toString()))) {
          enterPin.setError(context.getString(R.string.enter_pin));
          retypePin.setError(context.getString(R.string.retype_pin));
        } else if (!existingPin && !enterPin.getText().toString().equalsIgnoreCase(retypePin.getText().toString())) {
          retypePin.setError(context.getString(R.string.pin_not));
        } else {
          if (existingPin) {
            if (TextUtils.isEmpty(enterPin.getText().toString())) {
              enterPin.setError(context.getString(R.string.enter_pin));
            } else {
              // getString returns an empty string when no PIN is stored; the entered text is not
              // empty at this point, so it can never match an unset PIN.
              String storedPin = PrefsHelper.getInstance(context).getString("key_pin");
              if (storedPin.equalsIgnoreCase(enterPin.getText().toString())) {
                listener.onPinValid(enterPin.getText().toString());
                dialog.dismiss();
              } else {
                Toast.makeText(context, context.getString(R.string.pin_not), Toast.LENGTH_SHORT).show();
                // A wrong PIN keeps the dialog open for another try after the toast and
                // onPinInvalid.
                listener.onPinInvalid();
              }
            }
          } else {
            // The dialog does not save the new PIN itself; it only passes the entered value to
            // onPinValid.
            Toast.makeText(context, R.string.pin_success, Toast.LENGTH_SHORT).show();
            listener.onPinValid(enterPin.getText().toString());
            dialog.dismiss();
          }
        }
      }
    });
    dialog.show();
  }

  public interface DeleteListener {
    void onDeleted(String path);

    void onDeleteFailed();
  }

  public interface PinListener {
    void onPinValid(String pin);

    void onPinInvalid();
  }
}
