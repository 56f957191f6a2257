/*
 * Builds an AlertDialog from values packed into the fragment's argument bundle and reports clicks
 * and cancellation to a callback. The nested Builder collects title, message, button, item and
 * choice settings and writes them under fixed keys in create(). onCreateDialog later reads those
 * same keys back, so the key names in both places must match. The callback is resolved when the
 * dialog is created. The optional params bundle is handed back with every event, so together with
 * the fragment tag the receiver can tell dialogs apart.
 */
package jp.co.zalveza.DrawingSquare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

public class MyDialogFragment extends DialogFragment {

    /**
     * Receiver of click and cancel events. It is assigned in onCreateDialog, so onCancel relies on
     * the dialog having been created first.
     */
    private Callbacks mCallbacks;

    public interface Callbacks {
        void onDialogClicked(String tag, Bundle params, int which, boolean isChecked);
        void onDialogCancelled(String tag, Bundle params);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The target fragment takes priority over the hosting activity. If neither implements
        // Callbacks, a no-op receiver is used so the listeners never need null checks.
        if(getTargetFragment() != null && getTargetFragment() instanceof Callbacks) {
            mCallbacks = (Callbacks) getTargetFragment();
        } else if(getActivity() instanceof Callbacks) {
            mCallbacks = (Callbacks) getActivity();
        } else {
            mCallbacks = new Callbacks() {
                @Override
                public void onDialogClicked(String tag, Bundle params, int which,boolean isChecked) {}
                @Override
                public void onDialogCancelled(String tag, Bundle params) {}
            };
        }
        // For multi-choice lists, which is the item index and isChecked is that item's new state.
        DialogInterface.OnMultiChoiceClickListener multiChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                mCallbacks.onDialogClicked(getTag(), getArguments().getBundle("params"), which,isChecked);
            }
        };
        // Used for buttons and for plain or single-choice items. Here which is a DialogInterface
        // button constant for buttons or the item index for items, and isChecked is always false.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCallbacks.onDialogClicked(getTag(), getArguments().getBundle("params"), which, false);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Arguments are required here; create() always sets them, so a fragment made without the
        // Builder needs its own bundle.
        Bundle args = getArguments();

        if(args.containsKey("icon")) builder.setIcon(args.getInt("icon"));
        // For each text, the resource id key wins over the string key, matching the order in which
        // create() stores them.
        if(args.containsKey("title_id")) builder.setTitle(args.getInt("title_id"));
        else if(args.containsKey("title")) builder.setTitle(args.getString("title"));
        if(args.containsKey("message_id")) builder.setMessage(args.getInt("message_id"));
        else if(args.containsKey("message")) builder.setMessage(args.getString("message"));

        if(args.containsKey("positive_text_id")) builder.setPositiveButton(args.getInt("positive_text_id"), listener);
        else if(args.containsKey("positive_text")) builder.setPositiveButton(args.getString("positive_text"), listener);
        if(args.containsKey("negative_text_id")) builder.setNegativeButton(args.getInt("negative_text_id"), listener);
        else if(args.containsKey("negative_text")) builder.setNegativeButton(args.getString("negative_text"), listener);
        if(args.containsKey("neutral_text_id")) builder.setNeutralButton(args.getInt("neutral_text_id"), listener);
        else if(args.containsKey("neutral_text")) builder.setNeutralButton(args.getString("neutral_text"), listener);

        // Only one list style is applied, chosen in this order: multi-choice, single-choice, items
        // by resource id, then items by string array.
        if(args.containsKey("checked_items")) builder.setMultiChoiceItems(args.getStringArray("items"), args.getBooleanArray("checked_items"), multiChoiceListener);
        else if(args.containsKey("checked_item")) builder.setSingleChoiceItems(args.getStringArray("items"), args.getInt("checked_item"),listener);
        else if(args.containsKey("items_id")) builder.setItems(args.getInt("items_id"), listener);
        else if(args.containsKey("items")) builder.setItems(args.getStringArray("items"), listener);

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs only when the dialog is cancelled, which the cancelable setting applied in create()
        // allows or blocks.
        mCallbacks.onDialogCancelled(getTag(), getArguments().getBundle("params"));
    }

    /**
     * Collects dialog settings through chained setters; create() turns them into the fragment and
     * its argument bundle.
     */
    public static class Builder {
        /**
         * A value of -1 marks an unset resource here and in the other Id fields, so -1 itself
         * cannot be passed as a resource.
         */
        private int mIcon = -1;
        private String mTitle;
        /**
         * Boxed so that null can mean no single-choice selection was set, leaving -1 free to mean
         * nothing checked.
         */
        private Integer mCheckedItem;
        private boolean[] mCheckedItems;
        private int mTitleId = -1;
        private int mMessageId = -1;
        private int mPositiveTextId = -1;
        private int mNegativeTextId = -1;
        private int mNeutralTextId = -1;
        private int mItemsId = -1;
        private String mMessage;
        private String mPositiveText;
        private String mNegativeText;
        private String mNeutralText;
        private String[] mItems;
        private boolean mCancelable;
        private Bundle mParams;
        private int mRequestCode;
        private Fragment mTargetFragment;

        public Builder(){
            // Dialogs are cancelable unless setCancelable(false) is called.
            mCancelable = true;
        }

        public Builder setIcon(int icon) {
            this.mIcon = icon;
            return this;
        }

        public Builder setTitle(String title) {
            this.mTitle = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            this.mTitleId = titleId;
            return this;
        }

        public Builder setMessage(String message) {
            this.mMessage = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            this.mMessageId = messageId;
            return this;
        }

        public Builder setPositiveText(String positiveText) {
            this.mPositiveText = positiveText;
            return this;
        }

        public Builder setPositiveText(int positiveTextId) {
            this.mPositiveTextId = positiveTextId;
            return this;
        }

        public Builder setNegativeText(String negativeText) {
            this.mNegativeText = negativeText;
            return this;
        }

        public Builder setNegativeText(int negativeTextId) {
            this.mNegativeTextId = negativeTextId;
            return this;
        }

        public Builder setNeutralText(String neutralText) {
            this.mNeutralText = neutralText;
            return this;
        }

        public Builder setNeutralText(int neutralTextId) {
            this.mNeutralTextId = neutralTextId;
            return this;
        }

        public Builder setItems(String[] items) {
            this.mItems = items;
            return this;
        }

        public Builder setItems(int itemsId) {
            this.mItemsId = itemsId;
            return this;
        }

        public Builder setSingleChoiceItems(String[] items, int checkedItem) {
            this.mItems = items;
            this.mCheckedItem = checkedItem;
            return this;
        }

        /**
         * Shares mItems with setItems and setSingleChoiceItems. If both checked fields end up set,
         * onCreateDialog shows the multi-choice list.
         */
        public Builder setMultiChoiceItems(String[] items, boolean[] checkedItems) {
            this.mItems = items;
            this.mCheckedItems = checkedItems;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.mCancelable = cancelable;
            return this;
        }

        public Builder setParams(Bundle params) {
            // Copies the bundle's mappings, so later puts on the caller's bundle do not change
            // what the dialog hands back.
            this.mParams = new Bundle(params);
            return this;
        }

        public Builder setTargetFragment(Fragment targetFragment, int requestCode) {
            this.mTargetFragment = targetFragment;
            this.mRequestCode = requestCode;
            return this;
        }

        public MyDialogFragment create() {
            MyDialogFragment f = new MyDialogFragment();
            // The request code is carried only when a target fragment is given. That target then
            // receives callbacks ahead of the activity.
            if(mTargetFragment != null) {
                f.setTargetFragment(mTargetFragment, mRequestCode);
            }
            Bundle args = new Bundle();
            if(mIcon != -1) args.putInt("icon", mIcon);
            if(mTitleId != -1) args.putInt("title_id", mTitleId);
            else if(mTitle != null) args.putString("title", mTitle);
            if(mMessageId != -1) args.putInt("message_id", mMessageId);
            else if(mMessage != null) args.putString("message", mMessage);

            // Button labels are skipped when empty as well as when null, whereas title and message
            // are skipped only when null.
            if(mPositiveTextId != -1) args.putInt("positive_text_id", mPositiveTextId);
            else if(!TextUtils.isEmpty(mPositiveText)) args.putString("positive_text", mPositiveText);
            if(mNegativeTextId != -1) args.putInt("negative_text_id", mNegativeTextId);
            else if(!TextUtils.isEmpty(mNegativeText)) args.putString("negative_text", mNegativeText);
            if(mNeutralTextId != -1) args.putInt("neutral_text_id", mNeutralTextId);
            else if(!TextUtils.isEmpty(mNeutralText)) args.putString("neutral_text", mNeutralText);

            if(mItemsId != -1) args.putInt("items_id", mItemsId);
            else if(mItems != null) args.putStringArray("items", mItems);
            // checked_item is stored whether or not items is set, -1 (nothing checked) included,
            // and onCreateDialog reads items only from the string array.
            if(mCheckedItem != null) args.putInt("checked_item", mCheckedItem);
            if(mCheckedItems != null ) args.putBooleanArray("checked_items", mCheckedItems);

            // Omitted when unset, so callbacks then receive a null params bundle.
            if(mParams != null) args.putBundle("params", mParams);
            // Applied to the fragment, so onCancel follows the same setting.
            f.setCancelable(mCancelable);
            f.setArguments(args);
            return f;
        }
    }
}
