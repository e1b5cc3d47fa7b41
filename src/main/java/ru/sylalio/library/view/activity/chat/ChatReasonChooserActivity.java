/*
 * Lets the user pick a reason for contacting support about an order before the chat screen opens.
 * onCreate parses a JSON list of Issue objects from Firebase Remote Config and drops the issues
 * and causes that do not apply to the order's status and delivery type. It shows what remains in
 * an expandable list. The shared data list holds Issue rows, with each expanded issue's Cause rows
 * spliced in right after it; expandIssue and collapseIssue edit that list in place, and the
 * adapter is then told which range was inserted or removed. Choosing a reason, or the shortcut
 * button, hands the order id, status and category to WebimChatActivity and finishes this screen.
 */
package ru.sylalio.library.view.activity.chat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import ru.sylalio.library.R;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.native_classes.chat.Cause;
import ru.sylalio.library.model.native_classes.chat.Issue;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.adapter.ChatReasonsExpandableRecyclerAdapter;

public class ChatReasonChooserActivity extends BaseNavigationDrawerActivity {

    /**
     * Empty category passed when no reason was chosen; startChatActivityAndFinish sends no
     * analytics event for it, and WebimChatActivity then leaves the reason block out of its prefix
     * message. It is also passed as order id and status when the intent lacks the order extras.
     */
    public static final String NO_CHAT_CATEGORY = "";
    /**
     * Flat list shared with the adapter: Issue objects, each followed by its Cause objects while
     * expanded. Its indexes must stay in step with the adapter's notify calls.
     */
    private ArrayList<Object> data = new ArrayList<>();

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String issueSolverJson = firebaseRemoteConfig.getString("issue_solver_json");
        // The TypeToken keeps the generic element type, so Gson builds Issue objects rather than
        // untyped maps.
        ArrayList<Issue> issues = new Gson().fromJson(issueSolverJson, new TypeToken<ArrayList<Issue>>(){}.getType());

        Intent intent = getIntent();
        // All three order extras are required; if any is missing the chooser is skipped and the
        // chat opens with empty order id, status and category.
        if (intent != null && intent.hasExtra(WebimChatActivity.EXTRA_ORDER_ID) &&
                intent.hasExtra(WebimChatActivity.EXTRA_ORDER_STATUS) &&
                intent.hasExtra(WebimChatActivity.EXTRA_ORDER_DELIVERY_TYPE)) {
            String orderId = intent.getStringExtra(WebimChatActivity.EXTRA_ORDER_ID);
            String orderStatus = intent.getStringExtra(WebimChatActivity.EXTRA_ORDER_STATUS);
            String orderDeliveryType = intent.getStringExtra(WebimChatActivity.EXTRA_ORDER_DELIVERY_TYPE);
            // The filtered list still has every Cause list attached, so expandIssue can insert
            // only the active causes.
            ArrayList<Issue> activeIssues = filterChatIssues(orderStatus, orderDeliveryType, issues);
            initView(orderId, orderStatus, activeIssues);
        } else {
            // we should close that activity and start chat with no category
            startChatActivityAndFinish(NO_CHAT_CATEGORY, NO_CHAT_CATEGORY, NO_CHAT_CATEGORY);
        }
        // Runs in both branches, including after finish has been requested in the skip branch.
        eventSender.trackScreen("ChatReasonChooserActivity");
    }

    private void initView(String orderId, String orderStatus, ArrayList<Issue> issues) {
        // The list starts with collapsed issues only, so adapter positions match indexes in
        // issues.
        data.addAll(issues);

        RelativeLayout content = findViewById(R.id.activity_container);
        getInflater().inflate(R.layout.activity_chat_reason_chooser, content, true);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // The continue button appears only when this order is the one WebimChatActivity last
        // stored; when nothing is stored, "0" is compared instead.
        String lastChatOrderId = sp.getString(WebimChatActivity.LAST_CHAT_ORDER_ID, "0");
        if (lastChatOrderId.equals(orderId)) {
            View chatButton = findViewById(R.id.chat_btn);
            chatButton.setVisibility(View.VISIBLE);
            chatButton.setOnClickListener(v -> startChatActivityAndFinish(orderId, orderStatus, NO_CHAT_CATEGORY));
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Screen height in pixels, handed to the adapter.
        int height = size.y;

        RecyclerView recyclerView = findViewById(R.id.items_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);
        ChatReasonsExpandableRecyclerAdapter adapter = new ChatReasonsExpandableRecyclerAdapter(data, height)
                .setOnReasonClickListener(value -> {
            startChatActivityAndFinish(orderId, orderStatus, value);
        });

        adapter.setOnExpandCollapseListener(new ChatReasonsExpandableRecyclerAdapter.OnExpandCollapseListener() {
            @Override
            public void onParentExpanded(int position, boolean needSmoothScrollBy) {
                // The causes are spliced into data before the adapter is notified, and the range
                // starts right after the parent; for example, expanding position 2 with three
                // causes inserts rows 3 to 5.
                int childrenCount = expandIssue(position, data);
                adapter.notifyItemRangeInserted(position + 1, childrenCount);

                if (needSmoothScrollBy) {
                    // Scrolls 20 pixels down when the adapter asks for it after an expand.
                    recyclerView.smoothScrollBy(0, 20);
                }
            }

            @Override
            public void onParentCollapsed(int position) {
                int childrenCount = collapseIssue(position, data);
                // Same range arithmetic as an expand: the removed rows start right after the
                // parent issue.
                adapter.notifyItemRangeRemoved(position + 1, childrenCount);
            }
        });

        recyclerView.setAdapter(adapter);
    }

    /**
     * Copies data into a new list, inserting the causes of the item at position right after it,
     * then refills data in place so the adapter keeps the same list object. Returns the number of
     * rows added. The item at position must be an Issue, or the cast throws, and its getCauses
     * must not return null.
     */
    private int expandIssue(int position, ArrayList<Object> data) {
        int childrenCount = 0;
        ArrayList<Object> result = new ArrayList<>();

        for (int i = 0; i < data.size(); i++) {
            result.add(data.get(i));
            if (i == position) {
                List<Cause> causes = ((Issue) data.get(i)).getCauses();
                result.addAll(causes);

                childrenCount += causes.size();
            }
        }

        data.clear();
        data.addAll(result);

        return childrenCount;
    }

    /**
     * Removes the consecutive Cause rows after position in place and stops at the next non-Cause
     * item or at the end. For example, an issue at index 1 with causes at 2 and 3 loses two rows,
     * and the method returns 2.
     */
    private int collapseIssue(int position, ArrayList<Object> data) {
        int childrenCount = 0;
        ListIterator<Object> iterator = data.listIterator(position + 1);
        while (iterator.hasNext()) {
            Object item = iterator.next();
            if (item instanceof Cause) {
                iterator.remove();
                childrenCount++;
            } else {
                break;
            }
        }
        return childrenCount;
    }

    /**
     * Mutates and returns the same list. It removes each issue whose isActive(status,
     * deliveryType) is false, and inside each kept issue it removes each cause whose
     * isActive(deliveryType) is false. Issues with null causes are kept unchanged.
     */
    private ArrayList<Issue> filterChatIssues(String orderStatus, String orderDeliveryType,
                                              ArrayList<Issue> issues) {
        ListIterator<Issue> iterator = issues.listIterator();
        while (iterator.hasNext()) {
            Issue issue = iterator.next();
            if (!issue.isActive(orderStatus, orderDeliveryType)) {
                iterator.remove();
            } else {
                if (issue.getCauses() != null) {
                    ListIterator<Cause> iterator1 = issue.getCauses().listIterator();
                    while (iterator1.hasNext()) {
                        Cause cause = iterator1.next();
                        if (!cause.isActive(orderDeliveryType)) {
                            iterator1.remove();
                        }
                    }
                }
            }
        }

        return issues;
    }

    /**
     * Starts the chat, sends the category event and then finishes, so the chooser is not left on
     * the back stack.
     */
    private void startChatActivityAndFinish(@NonNull String orderId, @NonNull String orderStatus,
                                            @NonNull String chatCategory) {
        Intent intent = new Intent(this, WebimChatActivity.class);
        intent.putExtra(WebimChatActivity.EXTRA_ORDER_ID, orderId);
        intent.putExtra(WebimChatActivity.EXTRA_ORDER_STATUS, orderStatus);
        intent.putExtra(WebimChatActivity.EXTRA_CHAT_CATEGORY, chatCategory);
        startActivity(intent);
        // Only a non-empty category produces a chat "category" event.
        if (!chatCategory.isEmpty()) {
            eventSender.send(EventCategory.CHAT, "category", chatCategory);
        }
        finish();
    }
}
