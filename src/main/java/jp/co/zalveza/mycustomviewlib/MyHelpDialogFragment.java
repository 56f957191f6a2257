/*
 * A dialog fragment that shows a help title and message in a custom themed dialog. The nested
 * Builder collects each text either as a raw string or a resource id and packs it into the
 * fragment's argument bundle. onCreateDialog reads the bundle back and fills a MyAlertDialog.
 * Because the values travel as fragment arguments, they survive recreation of the fragment. Once
 * the activity is created, touching outside the dialog dismisses it.
 */
package jp.co.zalveza.mycustomviewlib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

public class MyHelpDialogFragment extends DialogFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 外側タッチでダイアログクローズ
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // MyAlertDialog is an inner class, so it is built through this fragment instance.
        final MyAlertDialog dialog = new MyAlertDialog(getActivity());
        // Builder.create is expected to have set the arguments; a fragment made with new and no
        // setArguments gets null here and the next line throws.
        Bundle arguments = getArguments();
        // For both title and message, a resource id takes priority over a string, matching how
        // Builder stores only one form of each.
        if (arguments.containsKey("title_id")) {
            dialog.setTitle(arguments.getInt("title_id"));
        } else if (arguments.containsKey("title")) {
        	dialog.setTitle(arguments.getString("title"));
        }
        if (arguments.containsKey("message_id")) {
            dialog.setMessage(arguments.getInt("message_id"));
        } else if (arguments.containsKey("message")) {
        	dialog.setMessage(arguments.getString("message"));
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    public static class Builder {
        private String mTitle;
        private String mMessage;
        /**
         * -1 means no resource id was given; any other value makes create ignore the string form.
         */
        private int mTitleId = -1;
        private int mMessageId = -1;
        /**
         * Defaults to cancelable, so a back press dismisses the dialog unless setCancelable(false)
         * is called.
         */
        private boolean mCancelable = true;
        private Fragment mTargetFragment;
        /**
         * Only used when a target fragment is supplied.
         */
        private int mRequestCode;

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            mTitleId = titleId;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            mMessageId = messageId;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setTargetFragment(Fragment targetFragment, int requestCode) {
            mTargetFragment = targetFragment;
            mRequestCode = requestCode;
            return this;
        }

        public MyHelpDialogFragment create() {
            MyHelpDialogFragment f = new MyHelpDialogFragment();
            if (mTargetFragment != null) {
                f.setTargetFragment(mTargetFragment, mRequestCode);
            }
            Bundle args = new Bundle();
            // Calling setTitle(R.string.mcv_string_help) and then setTitle("x") still stores only
            // title_id, because the id check comes first.
            if (mTitleId != -1) {
                args.putInt("title_id", mTitleId);
            } else if (mTitle != null){
            	args.putString("title", mTitle);
            }
            if (mMessageId != -1) {
                args.putInt("message_id", mMessageId);
            } else if (mMessage != null) {
            	args.putString("message", mMessage);
            }
            f.setCancelable(mCancelable);
            f.setArguments(args);
            return f;
        }
    }

    /**
     * A Dialog using the Mcv_AlertDialog theme and a custom layout. Either setTitle overload makes
     * the title view visible, while the message setters change only the text.
     */
    public class MyAlertDialog extends Dialog {
        private TextView mTitle;
        private TextView mMessage;

        public MyAlertDialog(Context context) {
        	super(context, R.style.Mcv_AlertDialog);
            setContentView(R.layout.mcv_alert_dialog);
            mTitle = (TextView) findViewById(R.id.mcv_help_title);
            mMessage = (TextView) findViewById(R.id.mcv_help_message);
        }

        public void setTitle(String title) {
            mTitle.setText(title);
            mTitle.setVisibility(View.VISIBLE);
        }

        /**
         * Overrides Dialog.setTitle(int) so the id fills the custom title view instead of the
         * window title.
         */
        @Override
        public void setTitle(int titleId) {
            mTitle.setText(titleId);
            mTitle.setVisibility(View.VISIBLE);
        }

        public void setMessage(String message) {
            mMessage.setText(message);
        }

        public void setMessage(int messageId) {
            mMessage.setText(messageId);
        }
    }

}
