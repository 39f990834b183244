/*
 * Leave-request form for the current child: the child's name, start and end date fields, a reason
 * spinner and a text box. Tapping a date field swaps the form for a date-picker panel, and btn_ok
 * writes the chosen date into whichever field opened it, as recorded in selectMode. Sending checks
 * the fields, shows a progress view and queues a QINGJIA_SEND_REQUEST ServiceTask on TaskService
 * with the child code, child name, dates and memo. The answer comes back through refresh(), which
 * hides the progress view and, on success, shows a toast and goes back to KaoQinFragment_Student.
 * Back first closes the picker if it is open.
 */
package com.dalvono.tsxt_parent.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentBase;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyTimeHelper;
import com.zalmerio.framework.utils.MyUtils;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.TSXT_Define;
import com.dalvono.tsxt_parent.service.ServiceTaskDefine;
import com.dalvono.tsxt_parent.service.TaskService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class QingJiaFragment extends MyFragmentBase implements View.OnClickListener, IFragment {
	/**
	 * 0 means the picker fills the start date and 1 the end date; the tapped date field sets it
	 * and btn_ok reads it.
	 */
	private int selectMode = 0; //选择开始时间和截至时间的标志
	/**
	 * Formatted dates kept on the instance; while startTime is blank, initUI resets the whole
	 * form.
	 */
	private String startTime;
	private String endTime;
	/**
	 * Set only when sending; the locals named content in initUI are separate variables.
	 */
	private String content;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TAG = ".QingJiaFragment";
		FRAG_ID = TSXT_Define.FRAGID_QINGJIA;
		
		View rootView = inflater.inflate(R.layout.qingjia_fragment, container, false); 
		return rootView; 
	}	 
	
	@Override
	public void onResume() { 
		super.onResume();
		
		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, QingJiaFragment.this);
		
		//初始化UI
		initUI(getView());
	}
	
	private void initUI(View rootView) {
		rootView.findViewById(R.id.btn_titleLeft).setOnClickListener(this);
		rootView.findViewById(R.id.btn_send).setOnClickListener(this);	
		rootView.findViewById(R.id.qingjia_starttime).setOnClickListener(this);
		rootView.findViewById(R.id.qingjia_endtime).setOnClickListener(this);	
		rootView.findViewById(R.id.btn_ok).setOnClickListener(this);	
		
		Spinner spinnerView_content = (Spinner)rootView.findViewById(R.id.spinner_content);
		String spinnerArray_content[] = { "自定义", "生病", "家里有事", "搬家", "旅游", "亲属结婚", "丧假"};
		ArrayAdapter<String> adapter_content = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_text, spinnerArray_content);
		spinnerView_content.setAdapter(adapter_content);
		// The first entry leaves the text box as typed; any other choice copies its label into the
		// box, replacing earlier text.
		spinnerView_content.setSelection(0);
		spinnerView_content.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(position != 0) {
					TextView itemView = (TextView)view;
					// The null check skips the callback when no item view is passed.
					if(itemView != null) {
						String content = "" + itemView.getText();
						EditText contentView = (EditText)getView().findViewById(R.id.content);
						contentView.setText(content);
					}
				}
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		EditText content = (EditText)getView().findViewById(R.id.content);
		content.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void afterTextChanged(Editable s) {
            	// Send stays enabled only while the text is non-empty. resetSendView clears the
            	// text after this watcher is attached, so a reset also disables send.
            	int number = s.length();
            	if(number > 0) {
            		getView().findViewById(R.id.btn_send).setEnabled(true); 
            	} else {
            		getView().findViewById(R.id.btn_send).setEnabled(false); 
            	}
            }
		});
		content.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean bConsumed = false;
				// Enter is consumed after hiding the keyboard, so it never adds a line break to
				// the memo.
				if(keyCode == KeyEvent.KEYCODE_ENTER) {
					MyUIHelper.hideKeyBoard(getActivity());
					bConsumed = true;
				}
				
				return bConsumed;
			}
		});
		
		// The reset runs only while no start date is stored in this instance.
		if(MyUtils.isBlank(startTime)) {
			resetSendView();
		}
	}
	
	@Override
	public void onBackClick() {
		// When the picker panel is open, back only returns to the form and does not leave the
		// screen.
		if(getView().findViewById(R.id.field_datapicker).getVisibility() == View.VISIBLE) {
			getView().findViewById(R.id.field_datapicker).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.field_edit).setVisibility(View.VISIBLE);
		} else {
			MyUIHelper.hideKeyBoard(getActivity());
			MyFragmentManager.getInstance().removeFragmentByName(TAG);
			// Reuses the existing ".KaoQinFragment_Student" instance if the manager still holds
			// one, and otherwise creates a new one.
			Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".KaoQinFragment_Student");
			if(fragment == null) {
				fragment = new KaoQinFragment_Student();
			}
			MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 2);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void refresh(int taskId, Object args) {
		// Ignores every other task id, so only the send result is handled here.
		if(taskId == ServiceTaskDefine.QINGJIA_SEND_REQUEST) {
			MyUIHelper.hideProgressView(getActivity());
			
			Map<String, Object> result = (Map<String, Object>)args;
			int res = (Integer) result.get("Result");
			// 0 means success, and ErrMsg is then shown as a toast; any other code goes to
			// showErrMsg and the form stays open for another try.
			if(res == 0) {
				MyUIHelper.showShortToast(getActivity(), "" + result.get("ErrMsg"));
				onBackClick();
			} else {
				MyUIHelper.showErrMsg(getActivity(), res);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_titleLeft:
				onBackClick();
				break;
			case R.id.btn_send:
				MyUIHelper.hideKeyBoard(getActivity());
				
				EditText contentView = (EditText)getView().findViewById(R.id.content);
				// The dates are read back from the text views, so the values sent are whatever the
				// fields show.
				startTime = "" + ((TextView)getView().findViewById(R.id.qingjia_starttime)).getText();
				endTime = "" + ((TextView)getView().findViewById(R.id.qingjia_endtime)).getText();
				// Each break leaves the switch before anything is queued, keeping the form as it
				// is.
				if(MyUtils.isBlank(startTime)) {
					MyUIHelper.showShortToast(getActivity(), "开始日期不能为空");
					break;
				}
				
				if(MyUtils.isBlank(endTime)) {
					MyUIHelper.showShortToast(getActivity(), "结束日期不能为空");
					break;
				}
				
				content = "" + contentView.getText();
				if(MyUtils.isBlank(content)) {
					MyUIHelper.showShortToast(getActivity(), "请假内容不能为空");
					break;
				}
				
				try {
					// The progress view is hidden either in refresh when the result arrives or in
					// the catch below.
					MyUIHelper.showProgressView(getActivity(), getString(R.string.msg_processing), getResources().getColor(android.R.color.white));
					// A missing or unreadable CurChildInfo throws here; the catch hides the
					// progress view and shows error 6 instead of sending.
					JSONObject curChildInfo = new JSONObject(MyUtils.getSharedPreference(getActivity()).getString("CurChildInfo", ""));
					
					List<ServiceTask> taskList = new ArrayList<ServiceTask>();
					Map<String, Object> params = new HashMap<>();
					params.put("StudentCode", curChildInfo.getString("ChildCode"));
					params.put("StudentName", curChildInfo.getString("ChildName"));
					params.put("BeginDay", startTime);
					params.put("EndDay", endTime);
					params.put("Memo", content);
					
					// refresh matches on this same task id, so the two must stay the same
					// constant.
					taskList.add(new ServiceTask(ServiceTaskDefine.QINGJIA_SEND_REQUEST, params));
					TaskService.AddToTaskQuene(false, taskList);
				} catch(Exception ex) {
					MyExceptionHelper.printStackTrace(ex);
					MyUIHelper.hideProgressView(getActivity());
					MyUIHelper.showErrMsg(getActivity(), 6);
				}
				
				break;
			case R.id.qingjia_starttime:
				selectMode = 0;
				View dataPickerView = getView().findViewById(R.id.field_datapicker);
				View fieldEdit = getView().findViewById(R.id.field_edit);
				dataPickerView.setVisibility(View.VISIBLE);
				fieldEdit.setVisibility(View.INVISIBLE);
				break;
			case R.id.qingjia_endtime:
				selectMode = 1;
				View dataPickerView_2 = getView().findViewById(R.id.field_datapicker);
				View fieldEdit_2 = getView().findViewById(R.id.field_edit);
				dataPickerView_2.setVisibility(View.VISIBLE);
				fieldEdit_2.setVisibility(View.INVISIBLE);
				
				break;
			case R.id.btn_ok:
				View dataPickerView_3 = getView().findViewById(R.id.field_datapicker);
				View fieldEdit_3 = getView().findViewById(R.id.field_edit);
				
				DatePicker datePicker = (DatePicker)getView().findViewById(R.id.datePicker1);
				int day = datePicker.getDayOfMonth();
				// DatePicker months start at 0. Month index 2 with day 5 gives year + "-3-5",
				// which is passed to formatTimeStr.
				int month = datePicker.getMonth() + 1; 
				int year = datePicker.getYear();

				// Any selectMode other than 0 writes the end date.
				if(selectMode == 0) {
					startTime = MyTimeHelper.formatTimeStr(year + "-" + month + "-" + day);
					TextView startTimeView = (TextView)getView().findViewById(R.id.qingjia_starttime);
					startTimeView.setText(startTime);
				} else {
					endTime = MyTimeHelper.formatTimeStr(year + "-" + month + "-" + day);
					TextView endTimeView = (TextView)getView().findViewById(R.id.qingjia_endtime);
					endTimeView.setText(endTime);
				}
				
				// The picker panel is hidden again and the form shown, the same result as pressing
				// back.
				dataPickerView_3.setVisibility(View.INVISIBLE);
				fieldEdit_3.setVisibility(View.VISIBLE);
				
				break;
		}
	}
	
	//重新设置UI
	private void resetSendView() {
		// If the child record cannot be read, the name is left unchanged and the dates are still
		// reset below.
		try {
			JSONObject curChildInfo = new JSONObject(MyUtils.getSharedPreference(getActivity()).getString("CurChildInfo", ""));
			((TextView)getView().findViewById(R.id.qingjia_name)).setText(curChildInfo.getString("ChildName"));
		} catch(Exception ex) {
			MyExceptionHelper.printStackTrace(ex);
		}
		
		// Both dates start as today; the user changes them through the picker.
		Calendar now = Calendar.getInstance();
		startTime = MyTimeHelper.formatTimeStr(now.get(Calendar.YEAR) + "-" + ((now.get(Calendar.MONTH) + 1)) + "-" + now.get(Calendar.DAY_OF_MONTH));
		TextView startTimeView = (TextView)getView().findViewById(R.id.qingjia_starttime);
		startTimeView.setText(startTime);
		
		endTime = MyTimeHelper.formatTimeStr(now.get(Calendar.YEAR) + "-" + ((now.get(Calendar.MONTH) + 1)) + "-" + now.get(Calendar.DAY_OF_MONTH));
		TextView endTimeView = (TextView)getView().findViewById(R.id.qingjia_endtime);
		endTimeView.setText(endTime);
		
		((Spinner)getView().findViewById(R.id.spinner_content)).setSelection(0);
		((EditText)getView().findViewById(R.id.content)).setText("");
	}
}
