/*
 * Support screen of the offerwall. On create it loads the user's participation history into a
 * list. Tapping a row ties the next inquiry to that ad by its adid and part id and copies its
 * title. Send collects the five fields, requires a title and a body, and POSTs them with the
 * chosen ids to v1/sdk/qa through DPAD.Api. histories and historyIds are filled in the same loop,
 * so one row position indexes both.
 */
package com.allavan.offerwall;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allavan.offerwall.bean.HistoryInfo;
import com.allavan.offerwall.bean.QaInfo;
import com.jaldarix.baselib.frame.util.ToastManager;
import com.jaldarix.baselib.inter.FilterdOnClickListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Offerwall support: sends an inquiry (name, e-mail, phone, title, text) and lists the user's
 * participations. Tapping a participation makes the inquiry about that ad.
 */
public class DPADQaActivity extends Activity
{
    private EditText etName;
    private EditText etEmail;
    private EditText etPhone;
    private EditText etTitle;
    private EditText etBody;
    private final List<HistoryInfo> histories = new ArrayList<>();
    /** adid and part id of each row of histories */
    private final List<String[]> historyIds = new ArrayList<>();
    /**
     * Both stay "" until a row is tapped. An inquiry sent without tapping a row carries empty ids.
     */
    private String adid = "";
    private String partid = "";
    private BaseAdapter historyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dpad_qa_activity);
        etName = (EditText) findViewById(R.id.dpad_qa_name);
        etEmail = (EditText) findViewById(R.id.dpad_qa_email);
        etPhone = (EditText) findViewById(R.id.dpad_qa_phone);
        etTitle = (EditText) findViewById(R.id.dpad_qa_subject);
        etBody = (EditText) findViewById(R.id.dpad_qa_body);

        findViewById(R.id.dpad_qa_close).setOnClickListener(new FilterdOnClickListener()
        {
            @Override
            public void onFilterdClick(View v)
            {
                finish();
            }
        });
        findViewById(R.id.dpad_qa_send).setOnClickListener(new FilterdOnClickListener()
        {
            @Override
            public void onFilterdClick(View v)
            {
                sendInquiry();
            }
        });

        // The adapter reads histories directly, so that list must be fully rebuilt before
        // notifyDataSetChanged runs.
        historyAdapter = new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return histories.size();
            }

            @Override
            public Object getItem(int position)
            {
                return histories.get(position);
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                if (convertView == null) {
                    // Rows are the platform's two-line item. A recycled view is reused and only
                    // its texts are rewritten.
                    convertView = LayoutInflater.from(DPADQaActivity.this).inflate(android.R.layout.simple_list_item_2, parent, false);
                }
                HistoryInfo info = histories.get(position);
                ((TextView) convertView.findViewById(android.R.id.text1)).setText(info.getTitle());
                ((TextView) convertView.findViewById(android.R.id.text2)).setText(getString(R.string.dpad_qa_history_row, info.getTime(), info.getRwd()));
                return convertView;
            }
        };
        ListView listView = (ListView) findViewById(R.id.dpad_qa_history);
        listView.setEmptyView(findViewById(R.id.dpad_qa_history_empty));
        listView.setAdapter(historyAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Row positions match historyIds because both lists grow in the same loop. Tapping
                // overwrites any title already typed.
                adid = historyIds.get(position)[0];
                partid = historyIds.get(position)[1];
                etTitle.setText(histories.get(position).getTitle());
            }
        });

        loadHistory();
    }

    private void loadHistory()
    {
        // Only onResponse is overridden, so a failed load stays silent and the list shows its
        // empty view.
        new DPAD.Api(this, "v1/sdk/history", new JSONObject()).request(this, new DPAD.Quiet<DPAD.Api>()
        {
            @Override
            public void onResponse(DPAD.Api api)
            {
                // Both lists are cleared together, so a reload doesn't leave them misaligned.
                histories.clear();
                historyIds.clear();
                JSONArray array = api.data.optJSONArray("list");
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    if (o == null) {
                        // A non-object entry is skipped in both lists at once, which keeps their
                        // indices in step.
                        continue;
                    }
                    HistoryInfo info = new HistoryInfo();
                    info.setTitle(o.optString("title"));
                    info.setTime(o.optString("time"));
                    info.setRwd(o.optString("rwd"));
                    histories.add(info);
                    historyIds.add(new String[]{o.optString("adid"), o.optString("part_id")});
                }
                historyAdapter.notifyDataSetChanged();
            }
        });
    }

    private void sendInquiry()
    {
        QaInfo qa = new QaInfo();
        // Fields are trimmed, so a body of only spaces counts as empty.
        qa.setName(etName.getText().toString().trim());
        qa.setEmail(etEmail.getText().toString().trim());
        qa.setPhone(etPhone.getText().toString().trim());
        qa.setTitle(etTitle.getText().toString().trim());
        qa.setBody(etBody.getText().toString().trim());
        qa.setAdid(adid);
        qa.setPartid(partid);
        // Only the title and body are required. Name, e-mail and phone may be sent empty.
        if (TextUtils.isEmpty(qa.getTitle()) || TextUtils.isEmpty(qa.getBody())) {
            ToastManager.showShort(this, getString(R.string.dpad_qa_empty));
            return;
        }
        JSONObject body = new JSONObject();
        DPAD.put(body, "name", qa.getName());
        DPAD.put(body, "email", qa.getEmail());
        DPAD.put(body, "phone", qa.getPhone());
        DPAD.put(body, "title", qa.getTitle());
        DPAD.put(body, "body", qa.getBody());
        DPAD.put(body, "adid", qa.getAdid());
        DPAD.put(body, "partid", qa.getPartid());
        new DPAD.Api(this, "v1/sdk/qa", body).request(this, new DPAD.Quiet<DPAD.Api>()
        {
            @Override
            public void onResponse(DPAD.Api api)
            {
                // The server's message is shown when it has one, otherwise the stock text.
                ToastManager.showShort(DPADQaActivity.this, TextUtils.isEmpty(api.result.msg) ? getString(R.string.dpad_qa_sent) : api.result.msg);
                // Only the body is cleared. The title and the chosen ad ids stay for a follow-up
                // inquiry.
                etBody.setText("");
            }

            @Override
            public void onErrorResponse(DPAD.Api api)
            {
                // The stock failure text comes first, then the server's or the transport's message
                // on a new line.
                ToastManager.showShort(DPADQaActivity.this, getString(R.string.dpad_qa_failed) + "\n" + api.result.msg);
            }
        });
    }
}
