/*
 * Shows the current point balance and sends an exchange of the chosen type, amount and detail to
 * the server. On success, the balance the server returns becomes app.myInfo.point. It is saved and
 * posted as PointUpdatedEvent, and then the form is cleared and the balance label redrawn. Every
 * balance shown here is read from myInfo, so the label stays in step with what was stored.
 */
package com.ixlefen.meeting.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.net.Net;
import com.miniram.friendlay.R;

import org.greenrobot.eventbus.EventBus;

import java.text.NumberFormat;

/**
 * Exchanges points for a gift or asks for a refund of points. The server takes the points off at
 * once and refuses what the balance does not cover (bonus points cannot be refunded).
 */
public class RefundActivity extends BaseActivity
{
    private MyApplication app;

    private TextView pointText;
    private RadioGroup typeGroup;
    private EditText amountEdit;
    private EditText detailEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund);
        setTitle(R.string.label_nav_gift);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        app = (MyApplication) getApplicationContext();

        initViews();
    }

    private void initViews()
    {
        pointText = (TextView) findViewById(R.id.tvMyPoint);
        typeGroup = (RadioGroup) findViewById(R.id.rgType);
        amountEdit = (EditText) findViewById(R.id.etAmount);
        detailEdit = (EditText) findViewById(R.id.etDetail);

        // The detail is the gift for a gift and the account for a refund.
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Only changes of the radio choice swap the hint; the first hint comes from the
                // layout.
                detailEdit.setHint(checkedId == R.id.rbRefund ? R.string.refund_detail_refund : R.string.refund_detail_gift);
            }
        });
        findViewById(R.id.btExchange).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                exchange();
            }
        });

        // Shows the balance held in myInfo as the screen opens.
        updatePointText();
    }

    private void updatePointText()
    {
        // Formatted with the default locale's grouping. For example, 12500 shows as "12,500" in an
        // English locale.
        pointText.setText(getString(R.string.refund_my_point, NumberFormat.getNumberInstance().format(app.myInfo.point)));
    }

    /**
     * An empty amount is sent as 0; the server checks the amount, the detail and the balance.
     */
    private void exchange()
    {
        // Any state other than the refund button, including no choice at all, is sent as a gift
        // exchange.
        int type = typeGroup.getCheckedRadioButtonId() == R.id.rbRefund ? Net.EXCHANGE_REFUND : Net.EXCHANGE_GIFT;
        String amount = amountEdit.getText().toString().trim();
        // Uses userId rather than the token. The type constants come from Net.
        app.net.exchangePoints(this, app.myInfo.userId, type, amount.isEmpty() ? 0 : Integer.parseInt(amount),
                detailEdit.getText().toString().trim(), new Net.NetCallback()
                {
                    @Override
                    public void onFailure(int code, String message)
                    {
                        Toast.makeText(RefundActivity.this, message, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(Net.NetResponse response)
                    {
                        Net.NetResult result = (Net.NetResult) response;
                        app.myInfo.point = result.point;
                        app.myInfo.save(RefundActivity.this);
                        EventBus.getDefault().post(new AppEvents.PointUpdatedEvent(result.point));

                        Toast.makeText(RefundActivity.this, getString(R.string.refund_completed,
                                NumberFormat.getNumberInstance().format(-result.chargedPoint)), Toast.LENGTH_SHORT).show();
                        // The fields are cleared only on success, so a refused exchange keeps the
                        // input for a retry.
                        amountEdit.setText("");
                        detailEdit.setText("");
                        // Redraws the label from the balance just stored.
                        updatePointText();
                    }
                });
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        // Returns true because onBackPressed has already handled the navigation.
        return true;
    }
}
