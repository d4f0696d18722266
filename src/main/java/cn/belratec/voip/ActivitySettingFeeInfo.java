/*
 * Fee information screen: shows one of two fixed texts chosen by the syfy extra, with a back
 * button that finishes with a fade.
 */
package cn.belratec.voip;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/** Fee information; "syfy" 1 is fee mode (per minute from the balance), 0 is days mode. */
public class ActivitySettingFeeInfo extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_fee_info);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.str_fxip_fee_info);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tv = (TextView) findViewById(R.id.tv);
		// A missing extra defaults to 1 and shows the per-minute text; any value other than 1
		// shows the days-mode text.
		if (getIntent().getIntExtra("syfy", 1) == 1) {
			tv.setText("按分钟计费：每分钟0.10元，不足一分钟按一分钟计，从余额中扣除。");
		} else {
			tv.setText("包天套餐：在剩余天数内通话不再按分钟扣费。");
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
