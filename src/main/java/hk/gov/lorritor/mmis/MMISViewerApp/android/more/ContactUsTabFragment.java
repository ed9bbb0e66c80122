/*
 * Runs the feedback form. The submit button stays disabled until the feedback text is non-empty.
 * Submitting gathers the non-empty name, email and feedback values into a parameter map and posts
 * it to the portal feedback URL on a background AsyncTask. A cancellable progress dialog holds
 * that task, so cancelling the dialog cancels the request. When the task finishes, the progress
 * dialog is dismissed, and then either the form is cleared and a confirmation alert shown, or a
 * connection-error alert is shown. The back bar and the title come from BaseMoreTabFragment.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.more;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISAlertDialogFragment;
import hk.gov.lorritor.mmis.MMISViewerApp.android.R;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISNetworkUtils;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISRetrievalUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 */
public class ContactUsTabFragment extends BaseMoreTabFragment {

    /**
     * Tag that MoreTabFragment uses when it adds this screen and also passes to setCurrentTabTag.
     */
    public static final String CONTACT_US_TAB_FRAGMENT_TAG = "CONTACT_US_TAB_FRAGMENT_TAG";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.contact_screen, container, false);

        // Back text bar onClickListener
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.contact_back_bar);
        setBackBarOnclick(ll);
        resetTitle();

        // Feedback Header
        TextView feedbackHeader = (TextView) view.findViewById(R.id.feedback_header);
        // LinkMovementMethod lets links inside the header text be tapped.
        feedbackHeader.setMovementMethod(LinkMovementMethod.getInstance());

        final EditText nameFld = (EditText) view.findViewById(R.id.feedback_name_fld);
        // The three fields start empty each time the view is built, which matches the disabled
        // submit button below.
        nameFld.setText("");
        final EditText emailFld = (EditText) view.findViewById(R.id.feedback_email_fld);
        emailFld.setText("");
        final EditText feedbackFld = (EditText) view.findViewById(R.id.feedback_txt_fld);
        feedbackFld.setText("");
        feedbackFld.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Looks the button up on each change; it is enabled only when the feedback text
                // has at least one character, and is dimmed to half alpha while disabled.
                TextView submitBtn = (TextView) view.findViewById(R.id.feedback_btn);
                submitBtn.setEnabled(s.length() > 0);
                submitBtn.setAlpha(submitBtn.isEnabled() ? 1.0f : 0.5f);
            }
        });

        TextView submitBtn = (TextView) view.findViewById(R.id.feedback_btn);
        // Starts disabled and dimmed because the feedback field was just emptied; afterTextChanged
        // enables it once text is typed.
        submitBtn.setEnabled(false);
        submitBtn.setAlpha(0.5f);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSubmit(nameFld, emailFld, feedbackFld);
            }

            private void doSubmit(EditText nameFld, EditText emailFld, EditText feedbackFld) {
                // Repeats the button rule, so an empty feedback never produces a request.
                if (feedbackFld.getText() != null && feedbackFld.getText().toString() != null && feedbackFld.getText().toString().length() != 0) {
                    final Map<String, String> params = new HashMap<String, String>();
                    // The optional fields go into the map only when non-empty; if only the
                    // feedback is typed, the map holds just the "feedback" key.
                    if (nameFld.getText() != null && nameFld.getText().toString() != null && nameFld.getText().toString().length() > 0) {
                        params.put("name", nameFld.getText().toString());
                    }
                    if (emailFld.getText() != null && emailFld.getText().toString() != null && emailFld.getText().toString().length() > 0) {
                        params.put("email", emailFld.getText().toString());
                    }
                    if (feedbackFld.getText() != null && feedbackFld.getText().toString() != null && feedbackFld.getText().toString().length() > 0) {
                        params.put("feedback", feedbackFld.getText().toString());
                    }
                    // Dismisses a progress dialog still registered under "progress" before a new
                    // one is shown under the same tag.
                    Fragment frag = getFragmentManager().findFragmentByTag("progress");
                    if (frag != null) {
                        ((DialogFragment) frag).dismiss();
                    }
                    AsyncTask<String, Void, Boolean> sendFeedback = new AsyncTask<String, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(String... str) {
                            boolean b;
                            try {
                                // The boolean from sendRequest becomes the task result; an
                                // IOException is logged and turned into false, so both kinds of
                                // failure lead to the error alert.
                                b = MMISNetworkUtils.sendRequest(MMISRetrievalUtils.PORTAL_BASE_URL + MMISRetrievalUtils.FEEDBACK_URL, params, true);
                            } catch (IOException e) {
                                Log.e("mmisdev", "error in sending email feedback request", e);
                                b = false;
                            }
                            return b;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            // A fragment detached meanwhile, e.g. by a rotation, has nothing to show.
                            if (getFragmentManager() == null)
                                return;
                            Fragment frag = getFragmentManager().findFragmentByTag("progress");
                            if (frag != null) {
                                ((DialogFragment) frag).dismiss();
                            }
                            // Only a successful send clears the fields, so after a failure the
                            // typed text stays for another try.
                            if (result) {
                                nameFld.setText("");
                                emailFld.setText("");
                                feedbackFld.setText("");
                                MMISAlertDialogFragment.newInstance(R.string.feedback_notif, 3)
                                        .show(getFragmentManager(), "info");
                            } else {
                                MMISAlertDialogFragment.newErrorInstance(R.string.err_access_conn_error)
                                        .show(getFragmentManager(), "error");
                            }
                        }
                    };
                    // The dialog gets the task before it is shown, so a cancel from the user can
                    // reach the task; it is shown before execute, so onPostExecute finds it under
                    // "progress".
                    MMISSendFeedbackProgressDialogFragment progressDialog = new MMISSendFeedbackProgressDialogFragment();
                    progressDialog.setSendFeedback(sendFeedback);
                    progressDialog.setMsg(view.getContext().getResources().getString(R.string.dialog_progress_loading));
                    progressDialog.show(getFragmentManager(), "progress");
                    // Runs with no arguments; doInBackground ignores its varargs and reads the
                    // params map captured above.
                    sendFeedback.execute();
                }
            }
        });


        return view;
    }
}
