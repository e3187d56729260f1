/*
 * Hosts the agent screen in one of two modes, chosen by the "extra_mode" extra. Both modes read a
 * screenshot from a temp file given by path and a list of string ids. Chat mode sends an opening
 * message built from the prompt and each id's current string, with the screenshot attached, then
 * streams replies into a growing list of text views. Later messages are typed by the user and sent
 * without an image. Suggest mode shows one row per id and sends the typed suggestions and ratings,
 * together with the decoded screenshot, to CommunitySuggestPresenter.
 */
package net.zallanor.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.zallanor.R;
import net.zallanor.data.model.TranslationSuggestion;
import net.zallanor.init.zallaNorCore;
import net.zallanor.logic.callback.ChatStreamCallback;
import net.zallanor.logic.callback.SuggestSubmitCallback;
import net.zallanor.logic.local.FileUtil;
import net.zallanor.logic.presenter.ChatPresenter;
import net.zallanor.logic.presenter.CommunitySuggestPresenter;
import net.zallanor.utils.TLog;

/**
 * The agent's screen. By default a chat about the screenshot it was opened with; in mode
 * "community_suggest" a form to suggest translations for, and rate, the given string ids.
 */
public class ReviewChatActivity extends Activity {

    private static final String TAG = "ReviewChatActivity";
    private static final String MODE_COMMUNITY_SUGGEST = "community_suggest";

    private LinearLayout mMessageList;
    private ScrollView mScrollView;
    private TextView mTvStatus;
    private EditText mEtInput;
    private Button mBtnSend;

    private String mImageBase64;
    private String mImageMimeType;
    private String[] mStringIds;
    private ChatPresenter mChatPresenter;
    /**
     * True while a reply streams; it blocks new sends until onComplete or onError.
     */
    private boolean mStreaming;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zallanor_activity_review_chat);
        mMessageList = findViewById(R.id.zallanor_message_list);
        mScrollView = findViewById(R.id.zallanor_scroll);
        mTvStatus = findViewById(R.id.zallanor_tv_status);
        mEtInput = findViewById(R.id.zallanor_et_input);
        mBtnSend = findViewById(R.id.zallanor_btn_send);

        mImageBase64 = readImage(getIntent().getStringExtra("extra_image_file_path"));
        mImageMimeType = getIntent().getStringExtra("extra_image_mime_type");
        mStringIds = getIntent().getStringArrayExtra("extra_string_ids");
        // A missing extra becomes an empty array, so both modes just show no string rows.
        if (mStringIds == null) mStringIds = new String[0];

        if (MODE_COMMUNITY_SUGGEST.equals(getIntent().getStringExtra("extra_mode"))) {
            setupSuggestMode();
        } else {
            setupChatMode(getIntent().getStringExtra("extra_prompt"), getIntent().getStringExtra("extra_chat_language"));
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any running stream so its callbacks don't keep updating a destroyed activity.
        if (mChatPresenter != null) mChatPresenter.cancel();
        super.onDestroy();
    }

    /**
     * @return the Base64 text that zallaNorCore wrote to the temp file, which is then removed
     */
    private String readImage(String path) {
        if (path == null) return null;
        try {
            // The file holds Base64 text, not image bytes, so it is read as UTF-8 and kept as
            // text.
            return new String(FileUtil.readBytes(new File(path)), "UTF-8");
        } catch (Exception e) {
            TLog.e(TAG, "screenshot not read: " + e.getMessage());
            return null;
        } finally {
            // The delete runs in finally, so the temp file is removed whether the read worked or
            // not.
            new File(path).delete();
        }
    }

    private void setupChatMode(String prompt, String chatLanguage) {
        mChatPresenter = new ChatPresenter();
        mChatPresenter.setChatLanguage(chatLanguage);
        mBtnSend.setOnClickListener(v -> {
            String text = mEtInput.getText().toString().trim();
            // Empty input, or input sent while a reply is still streaming, is dropped without
            // clearing the field.
            if (text.isEmpty() || mStreaming) return;
            mEtInput.setText("");
            // Follow-ups pass no image; only the opening message carries the screenshot.
            sendMessage(text, null);
        });
        // One line is appended per id with its current string. trim removes the leading newline
        // when the prompt is null or empty.
        StringBuilder message = new StringBuilder(prompt != null ? prompt : "");
        for (String id : mStringIds) {
            message.append('\n').append(getString(R.string.zallanor_string_current, id,
                    zallaNorCore.getInstance().getStringInternal(id)));
        }
        sendMessage(message.toString().trim(), mImageBase64);
    }

    private void sendMessage(String message, String imageBase64) {
        addMessage(getString(R.string.zallanor_you, message));
        mStreaming = true;
        mChatPresenter.sendMessage(message, imageBase64, mImageMimeType, new ChatStreamCallback() {
            // Each sent message gets its own callback: its first content chunk creates the reply
            // view, and later chunks append to that view.
            private TextView mReply;

            @Override
            public void onThinking(String text) {
                mTvStatus.setText(getString(R.string.zallanor_thinking, text));
            }

            @Override
            public void onContent(String text) {
                if (mReply == null) mReply = addMessage("");
                mReply.append(text);
            }

            @Override
            public void onToolCall(String toolName, String toolArgs) {
                addMessage(getString(R.string.zallanor_tool_call, toolName, toolArgs));
            }

            @Override
            public void onToolResult(String toolName, String toolResult) {
                addMessage(getString(R.string.zallanor_tool_result, toolName, toolResult));
            }

            @Override
            public void onComplete() {
                // The status shows the presenter's thinking time for the last reply.
                mStreaming = false;
                mTvStatus.setText(getString(R.string.zallanor_thought_for, mChatPresenter.getLastThinkingDurationSeconds()));
            }

            @Override
            public void onError(String error) {
                mStreaming = false;
                mTvStatus.setText(getString(R.string.zallanor_error, error));
            }
        });
    }

    private TextView addMessage(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextIsSelectable(true);
        // 6 dp in pixels: at a density of 2.0, each side gets 12 px.
        int padding = (int) (6 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        mMessageList.addView(view);
        // Posted so the scroll runs after the new view has been laid out and the bottom includes
        // it.
        mScrollView.post(() -> mScrollView.fullScroll(View.FOCUS_DOWN));
        return view;
    }

    private void setupSuggestMode() {
        // Suggest mode needs no free text; the send button becomes the submit button.
        mEtInput.setVisibility(View.GONE);
        mBtnSend.setText(R.string.zallanor_submit);
        for (String id : mStringIds) {
            View row = getLayoutInflater().inflate(R.layout.zallanor_item_suggestion, mMessageList, false);
            ((TextView) row.findViewById(R.id.zallanor_tv_string)).setText(getString(R.string.zallanor_string_current,
                    id, zallaNorCore.getInstance().getStringInternal(id)));
            mMessageList.addView(row);
        }
        mBtnSend.setOnClickListener(v -> submitSuggestions());
    }

    /**
     * Submits each id that got a suggestion and/or a rating, with the screenshot; the presenter
     * drops the others and adds the current translations.
     */
    private void submitSuggestions() {
        List<TranslationSuggestion> suggestions = new ArrayList<>();
        for (int i = 0; i < mStringIds.length; i++) {
            // Child i is the row for mStringIds[i], because in this mode the rows are the only
            // children and were added in id order.
            View row = mMessageList.getChildAt(i);
            String suggested = ((EditText) row.findViewById(R.id.zallanor_et_suggestion)).getText().toString().trim();
            // The cast drops any half star: 3.5 becomes 3.
            int rating = (int) ((RatingBar) row.findViewById(R.id.zallanor_rb_rating)).getRating();
            // Every id is added, including those with neither a suggestion nor a rating.
            suggestions.add(new TranslationSuggestion(mStringIds[i], suggested, null, rating));
        }
        // The presenter gets raw image bytes, so the stored Base64 text is decoded back.
        byte[] screenshot = mImageBase64 != null ? Base64.decode(mImageBase64, Base64.NO_WRAP) : null;
        // Disabled against double submits, and re-enabled only after a failure.
        mBtnSend.setEnabled(false);
        new CommunitySuggestPresenter().submit(suggestions, screenshot, new SuggestSubmitCallback() {
            @Override
            public void onSuccess(int ratingCount, int suggestionCount) {
                mTvStatus.setText(getString(R.string.zallanor_submit_success, ratingCount, suggestionCount));
            }

            @Override
            public void onFailure(String errorMsg) {
                mTvStatus.setText(getString(R.string.zallanor_error, errorMsg));
                mBtnSend.setEnabled(true);
            }
        });
    }
}
