/*
 * Lets the signed-in user send a question to support and see their earlier questions with any
 * answers. onCreate builds the views and loads the list once. After a successful send, the fields
 * are cleared and the list is fetched again, so the new question appears. The activity and the
 * adapter share one list instance: loadQuestions refills it in place and then notifies the
 * adapter.
 */
package com.ixlefen.meeting.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.KeyboardUtils;
import com.ixlefen.meeting.utils.StringUtils;
import com.miniram.friendlay.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Q&A with support: sends a question (title and content) and lists my questions, newest first,
 * with the answers support has given on the server.
 */
public class SupportActivity extends BaseActivity
{
    private MyApplication app;

    private EditText titleEdit;
    private EditText contentEdit;
    private TextView emptyText;
    /**
     * The adapter keeps this same instance. Change it only in place (clear/addAll); assigning a
     * new list would leave the adapter showing the old one.
     */
    private final List<Net.Question> questions = new ArrayList<>();
    private QuestionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        setTitle(R.string.label_nav_qna);

        ActionBar actionBar = getSupportActionBar();
        // The up arrow is handled in onSupportNavigateUp, which treats it like the back key.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Both network calls use this application object for the net client and for the signed-in
        // user's id in myInfo.
        app = (MyApplication) getApplicationContext();

        initViews();
        loadQuestions();
    }

    private void initViews()
    {
        titleEdit = (EditText) findViewById(R.id.etTitle);
        contentEdit = (EditText) findViewById(R.id.etContent);
        emptyText = (TextView) findViewById(R.id.tvEmpty);
        findViewById(R.id.btSend).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                sendQuestion();
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvQuestions);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // The adapter gets the shared list by reference, not a copy, so refills done in
        // loadQuestions reach it.
        adapter = new QuestionAdapter(questions);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The server refuses an empty title or content with its own message.
     */
    private void sendQuestion()
    {
        // Both texts are trimmed first, so input made only of spaces is sent as empty and falls
        // under the server's check.
        app.net.sendQuestion(this, app.myInfo.userId, titleEdit.getText().toString().trim(),
                contentEdit.getText().toString().trim(), new Net.NetCallback()
                {
                    @Override
                    public void onFailure(int code, String message)
                    {
                        Toast.makeText(SupportActivity.this, message, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(Net.NetResponse response)
                    {
                        Toast.makeText(SupportActivity.this, R.string.support_sent, Toast.LENGTH_SHORT).show();
                        // The fields are cleared only on success. After a failure the typed text
                        // stays so the user can resend it.
                        titleEdit.setText("");
                        contentEdit.setText("");
                        KeyboardUtils.hideKeyboard(SupportActivity.this);
                        // The list is fetched again from the server instead of adding the question
                        // locally, so the new row carries the server's date and order.
                        loadQuestions();
                    }
                });
    }

    private void loadQuestions()
    {
        app.net.getQuestions(this, app.myInfo.userId, new Net.NetCallback()
        {
            @Override
            public void onFailure(int code, String message)
            {
                Toast.makeText(SupportActivity.this, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(Net.NetResponse response)
            {
                // The response is cast to QuestionListResponse, the type this getQuestions
                // callback is expected to deliver. Its list replaces the old contents completely.
                questions.clear();
                questions.addAll(((Net.QuestionListResponse) response).list);
                // A full refresh is used because any number of rows may have changed.
                adapter.notifyDataSetChanged();
                // The empty note is updated only here, on success. After a failed load, it keeps
                // whatever state it had before.
                emptyText.setVisibility(questions.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        return true;
    }

    /**
     * One question per row: title, date, content, then the answer with its date, or a waiting note
     * while support has not answered.
     */
    static class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.ViewHolder>
    {
        private final List<Net.Question> questions;

        QuestionAdapter(List<Net.Question> items)
        {
            // The list is stored by reference; the adapter never changes it itself.
            questions = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // The row is inflated with the parent so it gets the right layout params, but not
            // attached, because RecyclerView attaches it.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_support_question, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            Net.Question question = questions.get(position);
            holder.titleText.setText(question.title);
            holder.dateText.setText(question.regDate);
            holder.contentText.setText(question.content);
            // Rows are recycled, so each branch sets both the date visibility and the answer text.
            // Otherwise a reused answered row could still show an old answer date.
            if (StringUtils.isEmpty(question.answer))
            {
                holder.answerDateText.setVisibility(View.GONE);
                holder.answerText.setText(R.string.support_waiting_answer);
            }
            else
            {
                holder.answerDateText.setVisibility(View.VISIBLE);
                // The answer date is placed into the support_answer format string and not shown
                // alone.
                holder.answerDateText.setText(holder.itemView.getContext().getString(R.string.support_answer, question.answerDate));
                holder.answerText.setText(question.answer);
            }
        }

        @Override
        public int getItemCount()
        {
            return questions.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder
        {
            final TextView titleText;
            final TextView dateText;
            final TextView contentText;
            final TextView answerDateText;
            final TextView answerText;

            ViewHolder(View view)
            {
                super(view);
                // The views are looked up once per holder, so binding a row does not search the
                // view tree again.
                titleText = (TextView) view.findViewById(R.id.tvTitle);
                dateText = (TextView) view.findViewById(R.id.tvDate);
                contentText = (TextView) view.findViewById(R.id.tvContent);
                answerDateText = (TextView) view.findViewById(R.id.tvAnswerDate);
                answerText = (TextView) view.findViewById(R.id.tvAnswer);
            }
        }
    }
}
