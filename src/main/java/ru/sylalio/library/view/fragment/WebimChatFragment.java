/*
 * Shows a Webim session's message stream as plain text rows and sends typed text into the same
 * stream. onCreateView fills an ArrayAdapter with the messages already in the stream, then
 * registers a listener that appends each new message's text; onDestroyView removes that listener,
 * so a later view gets its own adapter and listener. Every lifecycle method reads the session
 * field, so setWebimSession has to run first or those calls throw a NullPointerException.
 */
package ru.sylalio.library.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.webimapp.android.sdk.Message;
import com.webimapp.android.sdk.MessageStream;
import com.webimapp.android.sdk.WebimSession;

import ru.sylalio.library.R;

/**
 * Chat screen of a Webim session: the session's messages, a text field and a send button. The
 * session must be set before the fragment is added; the fragment resumes, pauses and finally
 * destroys it. An argument "prefix_message" is put into the text field, ahead of what the user
 * types.
 */
public class WebimChatFragment extends Fragment {

    private WebimSession session;
    private ArrayAdapter<String> adapter;
    private EditText messageField;

    public void setWebimSession(WebimSession session) {
        this.session = session;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webim_chat, container, false);
        MessageStream stream = session.getStream();

        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        for (Message message : stream.getMessages()) {
            adapter.add(message.getText());
        }
        ((ListView) view.findViewById(R.id.chat_messages)).setAdapter(adapter);
        // Registered only after the existing messages are copied in; each incoming message becomes
        // one more row at the bottom.
        stream.setMessageListener(message -> adapter.add(message.getText()));

        messageField = view.findViewById(R.id.chat_message_field);
        Bundle arguments = getArguments();
        // Only on a first creation; after a restore, the field keeps the text it had, so the
        // prefix is not put in a second time.
        if (savedInstanceState == null && arguments != null && arguments.getString("prefix_message") != null) {
            String prefixMessage = arguments.getString("prefix_message");
            messageField.setText(prefixMessage);
            // Puts the cursor after the prefix so typing continues it; for a 5-character prefix
            // the selection is at 5.
            messageField.setSelection(prefixMessage.length());
        }

        view.findViewById(R.id.chat_send_button).setOnClickListener(v -> sendMessage());
        return view;
    }

    /**
     * A blank text is not sent; a sent text leaves the field empty.
     */
    private void sendMessage() {
        String text = messageField.getText().toString();
        // The untrimmed text is what gets sent: " hi " goes out with its spaces, while a field
        // holding only spaces is dropped.
        if (text.trim().isEmpty()) {
            return;
        }
        session.getStream().sendMessage(text);
        messageField.setText("");
    }

    @Override
    public void onResume() {
        super.onResume();
        session.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        session.pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter belongs to this view; removing the listener keeps the stream from adding
        // rows to it after the view is gone.
        session.getStream().setMessageListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        session.destroy();
    }
}
