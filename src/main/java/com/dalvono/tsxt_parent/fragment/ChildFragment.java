/*
 * Shows a parent's children and one child's details, and lets the user change the child's head
 * image, change their own relation to the child, and bind another parent by mobile number.
 * onResume registers the fragment and runs initUI. initUI either fills the detail panel from the
 * stored single child and queues a detail request, or queues a list request. Task results come
 * back through refresh, keyed by task id. Button presses in onClick open overlay panels, and the
 * shared relativeType, relativeName and inputMode fields decide whether a relation choice is sent
 * at once or only copied into the bind form. onBackClick closes the topmost overlay first and
 * leaves the fragment only when nothing is left to close.
 */
package com.dalvono.tsxt_parent.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.media.MyImageUtils;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.MyCircleImageView;
import com.zalmerio.framework.ui.MyImageViewHelper;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentBase;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyTimeHelper;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.Common_Define;
import com.ixvalia.common.models.StudentInfo;
import com.ixvalia.common.ui.ChatDetailFragment;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.TSXT_Define;
import com.dalvono.tsxt_parent.activity.MediaSelecterActivity;
import com.dalvono.tsxt_parent.service.ServiceTaskDefine;
import com.dalvono.tsxt_parent.service.TaskService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered under FRAGID_CHILD; requests go through TaskService and their outcome arrives in
 * refresh(taskId, args), so every request method here returns before its result is known.
 */
public class ChildFragment extends MyFragmentBase implements IFragment, View.OnClickListener {
	
	private StudentInfo childInfo;		//选中的小孩子信息
	
	/**
	 * Rebuilt on every initUI call, always over the same list object, so refresh can notify
	 * whichever adapter is current.
	 */
	private ChildListAdapter adapter = null;
	/**
	 * Set from the first Remark field, where "1" means true; it gates opening the bind-parent
	 * panel and is written back into Remark after a relation change.
	 */
	private boolean isManager = false;
	/**
	 * Relation code and label sent with both modify and add requests; picker buttons overwrite
	 * them in every input mode, so they hold whichever relation was chosen last, whether for the
	 * bind form or for the user's own relation.
	 */
	private int relativeType = 0;
	private String relativeName = "爸爸";
	/**
	 * Read from the preference key ChildCount; 1 selects the single-child path in initUI, and
	 * values above 1 let back return from detail to the list and trigger list reloads after edits.
	 */
	private int childCount = 0;
	private int inputMode = 0;		// 0修改称谓；1绑定家长_称谓；2绑定家长_手机号
	/**
	 * Owned by the fragment and passed by reference to the adapter; it survives across onResume
	 * calls, so the list request is only sent while it is empty.
	 */
	private List<StudentInfo> list = new ArrayList<StudentInfo>();
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// TAG and FRAG_ID are set here, before onResume registers the fragment under FRAG_ID.
		TAG = ".ChildFragment";
        FRAG_ID = TSXT_Define.FRAGID_CHILD;
        MyLogger.d(MyLogger.DEBUG, TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.child_fragment, container, false);
        return rootView;
    }
	
	@Override
    public void onResume() {
        super.onResume();   
        // Registering on every resume keeps this instance reachable for task results; initUI runs
        // after it because it needs the inflated view from getView().
        MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, this);
        initUI(getView());       
    }

	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	/**
	 * Wires listeners, attaches a fresh adapter, then picks the single-child or list path from
	 * ChildCount. Every resume runs it again, so the single-child path re-requests details on each
	 * visit.
	 */
	private void initUI(View rootView){
		// One failing lookup here stops the remaining listener setup, but the catch lets the list
		// and data steps below still run.
		try{
			rootView.findViewById(R.id.btn_titleLeft).setOnClickListener(this);
			
			rootView.findViewById(R.id.btnChangeHead).setOnClickListener(this);
			rootView.findViewById(R.id.btnModifyRelative).setOnClickListener(this);
			rootView.findViewById(R.id.btnBindParent).setOnClickListener(this);			
			rootView.findViewById(R.id.btnCancel_bind).setOnClickListener(this);
			rootView.findViewById(R.id.btnOK_bind).setOnClickListener(this);
			rootView.findViewById(R.id.btnBindMobile).setOnClickListener(this);
			rootView.findViewById(R.id.btnBindRelative).setOnClickListener(this);
	
			rootView.findViewById(R.id.panel_popup_mask_picture).setOnClickListener(this);
			rootView.findViewById(R.id.btn_pop_cancel_picture).setOnClickListener(this);
			rootView.findViewById(R.id.btn_camera).setOnClickListener(this);
			rootView.findViewById(R.id.btn_picture).setOnClickListener(this);
			
			rootView.findViewById(R.id.panel_popup_mask_relative).setOnClickListener(this);
			rootView.findViewById(R.id.btn_pop_cancel_relative).setOnClickListener(this);
			rootView.findViewById(R.id.btn_baba).setOnClickListener(this);
			rootView.findViewById(R.id.btn_mama).setOnClickListener(this);
			rootView.findViewById(R.id.btn_yeye).setOnClickListener(this);
			rootView.findViewById(R.id.btn_nainai).setOnClickListener(this);
			rootView.findViewById(R.id.btn_waigong).setOnClickListener(this);
			rootView.findViewById(R.id.btn_waipo).setOnClickListener(this);
			rootView.findViewById(R.id.btn_other).setOnClickListener(this);
			rootView.findViewById(R.id.panel_popup_mask_inputEt).setOnClickListener(this);
			rootView.findViewById(R.id.panel_edit_btnOK).setOnClickListener(this);
		}catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		
		ListView listView = ((ListView)rootView.findViewById(R.id.listView1));			
		adapter = new ChildListAdapter(getActivity(), list, null);
		listView.setAdapter(adapter);
		
		try{
			// ChildCount decides the path; CurChildInfo must hold ChildCode, HeadImgUrl, ChildName
			// and Remark, and a missing key throws JSONException, which the catch below logs,
			// leaving the panel partly filled.
			SharedPreferences preference = MyUtils.getSharedPreference(getActivity());
			childCount = preference.getInt("ChildCount", 0);
			if (childCount == 1){
				// An absent CurChildInfo gives an empty string, which the JSONObject constructor
				// rejects, so the detail panel is never shown in that case.
				JSONObject curChildInfo = new JSONObject(preference.getString("CurChildInfo", ""));			
				// The stored child stands in until task 222 returns, so its actions work meanwhile.
				childInfo = new StudentInfo();
				childInfo.setID(curChildInfo.getString("ChildCode"));
				MyCircleImageView headView = (MyCircleImageView)getView().findViewById(R.id.detail_child_headView);
				String headImgUrl = curChildInfo.getString("HeadImgUrl");
				MyImageViewHelper.showCircleHeadImage(headView, headImgUrl, Common_Define.USER_DATA_HEAD);
				
				((TextView)getView().findViewById(R.id.detail_child_name)).setText(curChildInfo.getString("ChildName"));
				((TextView)getView().findViewById(R.id.detail_child_xuexiao)).setText("");
				((TextView)getView().findViewById(R.id.detail_child_banji)).setText("");
				
				// Remark has the form manager:relationType:relationName; for example "1:1:妈妈"
				// gives isManager true, relativeType 1 and relativeName 妈妈. Fewer than three
				// fields, or a non-numeric second field, throws here and ends in the catch below.
				String []temp = ("" + curChildInfo.get("Remark")).split(":");
				relativeType = Integer.parseInt(temp[1]);
				relativeName = temp[2];
				if (temp[0].equals("1")){
					((TextView)getView().findViewById(R.id.detail_child_isManger)).setText("是");
					isManager = true;
				}else{
					((TextView)getView().findViewById(R.id.detail_child_isManger)).setText("否");
					isManager = false;
				}
				((TextView)getView().findViewById(R.id.detail_child_relative)).setText(temp[2]);
				
				// Views are swapped by visibility rather than removed, so onBackClick can swap
				// back to the list.
				getView().findViewById(R.id.listView1).setVisibility(View.INVISIBLE);
				getView().findViewById(R.id.panel_detail).setVisibility(View.VISIBLE);
				
				List<ServiceTask> taskList = new ArrayList<ServiceTask>();
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("StudentCode", curChildInfo.getString("ChildCode"));
				// Asks for birthday, school and class, which the stored JSON does not hold;
				// refresh fills them in and replaces childInfo.
				taskList.add(new ServiceTask(ServiceTaskDefine.CHILD_GET_INFO, param));
				TaskService.AddToTaskQuene(false, taskList);
			}else{
				// Skips the request when the list already holds data from an earlier visit.
				if (list.size() == 0){
					List<ServiceTask> taskList = new ArrayList<ServiceTask>();
					taskList.add(new ServiceTask(ServiceTaskDefine.CHILD_GET_LIST, null));
					TaskService.AddToTaskQuene(false, taskList);
				}				
			}			
		}catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		
	}
	
	/**
	 * Fills the detail panel from childInfo, which a row click sets just before calling this, and
	 * parses Remark the same way as initUI. Exceptions are not caught here, so callers need
	 * childInfo set and a Remark with three colon-separated fields.
	 */
	public void showDetailView(){
		MyCircleImageView headView = (MyCircleImageView)getView().findViewById(R.id.detail_child_headView);
		String headImgUrl = childInfo.getHeadImgUrl();
		MyImageViewHelper.showCircleHeadImage(headView, headImgUrl, Common_Define.USER_DATA_HEAD);
		
		((TextView)getView().findViewById(R.id.detail_child_name)).setText(childInfo.getName());
		((TextView)getView().findViewById(R.id.detail_child_birthday)).setText(childInfo.getBirthday());
		((TextView)getView().findViewById(R.id.detail_child_xuexiao)).setText(childInfo.getSchoolName());
		((TextView)getView().findViewById(R.id.detail_child_banji)).setText(childInfo.getClassName());
		
		// Only the third field becomes the name, so text after a further colon is dropped;
		// "0:6:a:b" shows a.
		String []temp = ("" + childInfo.getRemark()).split(":");
		relativeType = Integer.parseInt(temp[1]);
		relativeName = temp[2];
		if (temp[0].equals("1")){
			((TextView)getView().findViewById(R.id.detail_child_isManger)).setText("是");
			isManager = true;
		}else{
			((TextView)getView().findViewById(R.id.detail_child_isManger)).setText("否");
			isManager = false;
		}
		((TextView)getView().findViewById(R.id.detail_child_relative)).setText(temp[2]);
		
		getView().findViewById(R.id.listView1).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.panel_detail).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Sends the current relativeType and relativeName for childInfo; the label and Remark change
	 * only when CHILD_RELATIVE_MODIFY reports Result 0 in refresh.
	 */
	private void modifyRelative(){
		try{
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ChildCode", childInfo.getID());
			params.put("RelativeType", relativeType);
			params.put("RelativeName", relativeName);
			taskList.add(new ServiceTask(ServiceTaskDefine.CHILD_RELATIVE_MODIFY, params));
			TaskService.AddToTaskQuene(false, taskList);
		}catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}
	
	/**
	 * Sends relativeType and relativeName as last set by the picker or the edit box, not the text
	 * shown in the bind form; the bind panel closes only when refresh sees success.
	 */
	private void addRelative(String userMobile){
		try{
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ChildCode", childInfo.getID());
			params.put("ParentMobile", userMobile);
			params.put("RelativeType", relativeType);
			params.put("RelativeName", relativeName);
			taskList.add(new ServiceTask(ServiceTaskDefine.CHILD_RELATIVE_ADD, params));
			TaskService.AddToTaskQuene(false, taskList);
			
			// Hides the relation picker in case it is still showing; the bind panel itself stays
			// open until the result arrives.
			getView().findViewById(R.id.panel_popup_mask_relative).setVisibility(View.INVISIBLE);
		}catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}
	
	/**
	 * Builds the chat descriptor JSON, stores it and the peer code in preferences, then switches
	 * to the chat detail fragment. The single target entry uses watchSN as its ID and the given
	 * name, with ChatStudent set to 1 and ChatParent set to 0.
	 */
	private void startChat(String chatUserCode, String chatUserName, String watchSN, int chatType, String headImageUrl){
		try{
			JSONObject chatInfo = new JSONObject();
			chatInfo.put("StartFrom", TSXT_Define.FRAGID_CHILD);
			chatInfo.put("ChatUserCode", chatUserCode);
			chatInfo.put("ChatUserName", chatUserName);
			chatInfo.put("ChatUserType", chatType);	
			chatInfo.put("ChatUserHeadImageUrl", headImageUrl);
			chatInfo.put("SendUserName", MyUtils.getSharedPreference(getActivity()).getString("UserName", ""));
			
			chatInfo.put("ChatStudent", 1);
			chatInfo.put("ChatParent", 0);
			
			JSONArray targetUserArray = new JSONArray();
			JSONObject targetUser = new JSONObject();
			targetUser.put("TargetUserID", watchSN);				
			targetUser.put("TargetUserName", chatUserName);
			targetUser.put("TargetUserType", 7);		
			targetUserArray.put(targetUser);
			chatInfo.put("TargetUserArray", targetUserArray);
			
			// The two values go to different stores: CurChatUserCode to the preferences from
			// MyUtils, CurChatInfo to the private file named data. commit writes synchronously, so
			// both are saved before the fragment change is requested.
			MyUtils.getSharedPreference(getActivity()).edit().putString("CurChatUserCode", chatUserCode).commit();
			getActivity().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("CurChatInfo", chatInfo.toString()).commit();
			
			// Reuses an instance registered under that name when one exists, otherwise creates a
			// new one.
			Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".ChatDetailFragment_Student");
			if (fragment == null) fragment = new ChatDetailFragment();
            MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 1);
		}catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}
	
	@Override
	public void refresh(int taskId, Object args) {
		if (taskId == ServiceTaskDefine.GET_PHOTO) {
			//拍照返回
			try{
				Map<String, Object> result = ((Map<String, Object>)args);
				// Type picks the photo flow: 5001 carries one path string to crop, 6001 carries a
				// list of paths, and 5004 carries a path that is uploaded as the child's head
				// image.
				int type = (Integer)result.get("Type");
				Object data = result.get("Data");
				if (data != null){
					if (type == 5001){
						// Concatenating with "" turns the data into its string form before the
						// blank check.
						String srcFile = "" + data;
						if (!MyUtils.isBlank(srcFile)){
							MyImageUtils.cropImage(getActivity(), Uri.fromFile(new File(srcFile)), "");
						}					
					}else if (type == 6001) {
						List<String> tempList = ((List<String>)data);
						// Only the first selected file is cropped; the picker is asked for at most
						// one.
						if (tempList.size() > 0){
							String fileName = tempList.get(0);
							MyImageUtils.cropImage(getActivity(), Uri.fromFile(new File(fileName)), "");
						}
					}else if (type == 5004) {
						String srcFile = "" + data;
						if (!MyUtils.isBlank(srcFile)){
							try{
								List<ServiceTask> taskList = new ArrayList<ServiceTask>();
								Map<String, Object> params = new HashMap<String, Object>();
								// Needs childInfo's ID, so a child must be selected or loaded
								// first; otherwise the inner catch logs the failure.
								params.put("ChildCode", childInfo.getID());
								params.put("FilePath", srcFile);
								taskList.add(new ServiceTask(ServiceTaskDefine.CHILD_HEAD_MODIFY, params));
								TaskService.AddToTaskQuene(false, taskList);
							}catch (Exception e) {
								MyExceptionHelper.printStackTrace(e);
							}
						}
					}
				}
			}catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}else if (taskId == ServiceTaskDefine.CHILD_GET_LIST) {
			// 孩子列表
			Map<String, Object> result = ((Map<String, Object>) args);
			int res = (Integer) result.get("Result");
			if (res == 0) {
				// Clearing and refilling in place keeps the adapter's reference valid; assigning a
				// new list object would not reach the adapter.
				list.clear();
				list.addAll((List<StudentInfo>) result.get("List"));
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// On failure the error code is shown and the existing list stays as it was.
				MyUIHelper.showErrMsg(getActivity(), res);
			}
		}else if (taskId == ServiceTaskDefine.CHILD_GET_INFO) {
			// 孩子详细信息
			Map<String, Object> result = ((Map<String, Object>) args);
			int res = (Integer) result.get("Result");
			if (res == 0) {
				childInfo = (StudentInfo)result.get("Data");
				((TextView)getView().findViewById(R.id.detail_child_birthday)).setText(childInfo.getBirthday());
				((TextView)getView().findViewById(R.id.detail_child_xuexiao)).setText(childInfo.getSchoolName());
				((TextView)getView().findViewById(R.id.detail_child_banji)).setText(childInfo.getClassName());
				
			}
		}else if (taskId == ServiceTaskDefine.CHILD_HEAD_MODIFY) {
			// 修改头像
			Map<String, Object> result = ((Map<String, Object>) args);
			// The server message is shown for success and failure alike.
			MyUIHelper.showShortToast(getActivity(), "" + result.get("ErrMsg"));
			int res = (Integer) result.get("Result");
			if (res == 0) {
				String headImgUrl = "" + result.get("HeadImgUrl");
				if (!MyUtils.isBlank(headImgUrl)){
					MyCircleImageView headView = (MyCircleImageView)getView().findViewById(R.id.detail_child_headView);					
					MyImageViewHelper.showCircleHeadImage(headView, headImgUrl, Common_Define.USER_DATA_HEAD);
					
					// Re-reads ChildCount from preferences rather than using the field; with more
					// than one child the list is reloaded so its row shows the new head image.
					childCount = MyUtils.getSharedPreference(getActivity()).getInt("ChildCount", 0);
					if (childCount > 1){
						List<ServiceTask> taskList = new ArrayList<ServiceTask>();
						taskList.add(new ServiceTask(ServiceTaskDefine.CHILD_GET_LIST, null));
						TaskService.AddToTaskQuene(false, taskList);
					}					
				}
			}
		}else if (taskId == ServiceTaskDefine.CHILD_RELATIVE_ADD) {
			// 添加亲人
			Map<String, Object> result = ((Map<String, Object>) args);
			MyUIHelper.showShortToast(getActivity(), "" + result.get("ErrMsg"));
			int res = (Integer) result.get("Result");
			// On success the bind form closes and its fields are cleared, so the next bind starts
			// empty.
			if (res == 0) {
				getView().findViewById(R.id.panel_bind_parent).setVisibility(View.INVISIBLE);
				getView().findViewById(R.id.panel_detail).setVisibility(View.VISIBLE);
				((TextView)getView().findViewById(R.id.bindParent_phone)).setText("");
				((TextView)getView().findViewById(R.id.bindParent_relative)).setText("");
			}
		}else if (taskId == ServiceTaskDefine.CHILD_RELATIVE_MODIFY) {
			// 修改亲人
			Map<String, Object> result = ((Map<String, Object>) args);
			MyUIHelper.showShortToast(getActivity(), "" + result.get("ErrMsg"));
			int res = (Integer) result.get("Result");
			if (res == 0) {				
				((TextView)getView().findViewById(R.id.detail_child_relative)).setText(relativeName);
				
				// Rebuilds Remark in the same manager:type:name form that showDetailView parses,
				// so reopening this child from the list shows the new relation; manager true, type
				// 2 and name 爷爷 gives "1:2:爷爷".
				childInfo.setRemark((isManager?"1":"0") + ":" + relativeType + ":" + relativeName);
				childCount = MyUtils.getSharedPreference(getActivity()).getInt("ChildCount", 0);
				if (childCount > 1){
					List<ServiceTask> taskList = new ArrayList<ServiceTask>();
					taskList.add(new ServiceTask(ServiceTaskDefine.CHILD_GET_LIST, null));
					TaskService.AddToTaskQuene(false, taskList);
				}				
			}
		}
		
	}

	@Override
	public void onBackClick() {
		if (getView().findViewById(R.id.panel_popup_mask_inputEt).getVisibility() == View.VISIBLE){
			getView().findViewById(R.id.panel_popup_mask_inputEt).setVisibility(View.INVISIBLE);
		}else if (getView().findViewById(R.id.panel_popup_mask_relative).getVisibility() == View.VISIBLE){
			getView().findViewById(R.id.panel_popup_mask_relative).setVisibility(View.INVISIBLE);
		}else if (getView().findViewById(R.id.panel_popup_mask_picture).getVisibility() == View.VISIBLE){
			getView().findViewById(R.id.panel_popup_mask_picture).setVisibility(View.INVISIBLE);
		}else if (getView().findViewById(R.id.panel_bind_parent).getVisibility() == View.VISIBLE){
			getView().findViewById(R.id.panel_bind_parent).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.panel_detail).setVisibility(View.VISIBLE);
			((TextView)getView().findViewById(R.id.bindParent_phone)).setText("");
			((TextView)getView().findViewById(R.id.bindParent_relative)).setText("");
		}else{
			// With one child there is no list to return to, so back leaves the fragment instead.
			if (getView().findViewById(R.id.panel_detail).getVisibility() == View.VISIBLE 
					&& childCount > 1){
				// Hides detail and resets its fields, so another child picked from the list does
				// not briefly show the previous one's data.
				getView().findViewById(R.id.panel_detail).setVisibility(View.INVISIBLE);
				getView().findViewById(R.id.listView1).setVisibility(View.VISIBLE);
				
				((ImageView)getView().findViewById(R.id.detail_child_headView)).setBackgroundResource(R.drawable.icon_touxiang_girl);
				((TextView)getView().findViewById(R.id.detail_child_name)).setText("");
				((TextView)getView().findViewById(R.id.detail_child_birthday)).setText("");
				((TextView)getView().findViewById(R.id.detail_child_xuexiao)).setText("");
				((TextView)getView().findViewById(R.id.detail_child_banji)).setText("");			
			}else{
				// Unregisters this fragment by name before switching to the registered
				// MainFragment, or to a new one if none is registered.
				MyFragmentManager.getInstance().removeFragmentByName(".ChildFragment");
				Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".MainFragment");
				if (fragment == null) fragment = new MainFragment();
		        MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 2);
			}			
		}		
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden on every click, before any panel changes.
		MyUIHelper.hideKeyBoard(getActivity());
		switch (v.getId()) {
			case R.id.btn_titleLeft:
			// The bind form's cancel button shares the back logic, so it closes whichever layer is
			// on top.
			case R.id.btnCancel_bind:{
				onBackClick();
			}break;
			 	case R.id.btnChangeHead:{					
					getView().findViewById(R.id.panel_popup_mask_picture).setVisibility(View.VISIBLE);
				}break;
				// Mode 0 makes a relation choice send a modify request immediately; no manager
				// check applies here.
				case R.id.btnModifyRelative:{
					inputMode = 0;
					getView().findViewById(R.id.panel_popup_mask_relative).setVisibility(View.VISIBLE);						
				}break;
				case R.id.btnBindParent:{	
					// Only the main guardian, as parsed from Remark, may open the bind form.
					if (isManager){
						getView().findViewById(R.id.panel_detail).setVisibility(View.INVISIBLE);
						getView().findViewById(R.id.panel_bind_parent).setVisibility(View.VISIBLE);
					}else{
						MyUIHelper.showShortToast(getActivity(), "只有主监护人才可以修改哦~~~");
					}				
				}break;
				case R.id.btnOK_bind:{
					// Both form fields must be non-blank; the phone text is sent, while the
					// relation comes from relativeType and relativeName.
					String tempStr = "" + ((TextView)getView().findViewById(R.id.bindParent_phone)).getText();
					if (MyUtils.isBlank(tempStr)){
						MyUIHelper.showShortToast(getActivity(), "手机号不能为空");
					}else if (MyUtils.isBlank("" + ((TextView)getView().findViewById(R.id.bindParent_relative)).getText())){
						MyUIHelper.showShortToast(getActivity(), "称谓不能为空");
					}else{
						addRelative(tempStr);
					}				
				}break;
				case R.id.btnBindMobile:{
					// Mode 2 routes the shared edit box to the phone field, prefilled with the
					// current phone text.
					inputMode = 2;
					
					String oldMobile = "" + ((TextView)getView().findViewById(R.id.bindParent_phone)).getText();
					
					EditText inputEt = (EditText)getView().findViewById(R.id.panel_edit_inputEt);
					inputEt.setText(oldMobile);
					inputEt.setHint("请输入11位手机号");
					
					getView().findViewById(R.id.panel_popup_mask_relative).setVisibility(View.INVISIBLE);
					getView().findViewById(R.id.panel_popup_mask_inputEt).setVisibility(View.VISIBLE);		
				}break;
				case R.id.btnBindRelative:{
					// Mode 1 makes relation choices fill the bind form without sending anything.
					inputMode = 1;
					getView().findViewById(R.id.panel_popup_mask_relative).setVisibility(View.VISIBLE);		
				}break;
				 
				case R.id.panel_popup_mask_picture:
				case R.id.btn_pop_cancel_picture:{
					getView().findViewById(R.id.panel_popup_mask_picture).setVisibility(View.INVISIBLE);
				}break;
				 	case R.id.btn_camera:{
					 	getView().findViewById(R.id.panel_popup_mask_picture).setVisibility(View.INVISIBLE);
					 	//根据当前时间生成文件名(格式为 文件名_origin_temp.jpg)，开启照相机
					 	String desFileName = MyUtils.makeDesFileName(MyTimeHelper.formatTimeStr(MyTimeHelper.getCurTime()), 0, MyUtils.getSharedPreference(getActivity()).getString("UserCode", ""));
					 	String filePath = Common_Define.USER_DATA_HEAD + "/" + desFileName + "_" + "origin" + "_temp" + ".jpg";
						MyImageUtils.openCameraImage(getActivity(), filePath);
						
					}break;
					case R.id.btn_picture:{
					 	getView().findViewById(R.id.panel_popup_mask_picture).setVisibility(View.INVISIBLE);
					 	
					 	// The picker is limited to one JPEG image by MIME type and extension, and
					 	// is started with request code 6001, the same number refresh handles as
					 	// the list-bearing photo type.
					 	Intent intent = new Intent(getActivity().getApplicationContext(), MediaSelecterActivity.class);
					 	if(intent != null){
				 			intent.putExtra("MaxSelectCount", 1);	//设置图片最大选择数
	    					intent.putExtra("FileType", 4);
	    					intent.putExtra("Selection", "mime_type=?");
	    		 			intent.putExtra("SelectionArgs", new String[]{"image/jpeg"});
	    					intent.putExtra("FileExts", ".jpg|.jpeg");
	    					MyUIHelper.startActivitySafelyForResult(getActivity(), intent, 6001);
					 	}	
					}break;
					
					case R.id.panel_popup_mask_relative:
					case R.id.btn_pop_cancel_relative:{
						getView().findViewById(R.id.panel_popup_mask_relative).setVisibility(View.INVISIBLE);
					}break;
					// Each fixed relation button sets its code (爸爸 0, 妈妈 1, 爷爷 2, 奶奶 3, 外公 4, 外婆
					// 5) and then acts by inputMode: mode 0 sends the change, and mode 1 copies
					// the label into the bind form.
					case R.id.btn_baba:{
						relativeType = 0;
						relativeName = "爸爸";
						if (inputMode == 0){
							modifyRelative();
						}else if (inputMode == 1){
							((TextView)getView().findViewById(R.id.bindParent_relative)).setText(relativeName);
						}						
						getView().findViewById(R.id.panel_popup_mask_relative).setVisibility(View.INVISIBLE);
					}break;
					case R.id.btn_mama:{
						relativeType = 1;
						relativeName = "妈妈";
						if (inputMode == 0){
							modifyRelative();
						}else if (inputMode == 1){
							((TextView)getView().findViewById(R.id.bindParent_relative)).setText(relativeName);
						}
						getView().findViewById(R.id.panel_popup_mask_relative).setVisibility(View.INVISIBLE);
					}break;
					case R.id.btn_yeye:{
						relativeType = 2;
						relativeName = "爷爷";
						if (inputMode == 0){
							modifyRelative();
						}else if (inputMode == 1){
							((TextView)getView().findViewById(R.id.bindParent_relative)).setText(relativeName);
						}
						getView().findViewById(R.id.panel_popup_mask_relative).setVisibility(View.INVISIBLE);
					}break;
					case R.id.btn_nainai:{
						relativeType = 3;
						relativeName = "奶奶";
						if (inputMode == 0){
							modifyRelative();
						}else if (inputMode == 1){
							((TextView)getView().findViewById(R.id.bindParent_relative)).setText(relativeName);
						}
						getView().findViewById(R.id.panel_popup_mask_relative).setVisibility(View.INVISIBLE);
					}break;
					case R.id.btn_waigong:{
						relativeType = 4;
						relativeName = "外公";
						if (inputMode == 0){
							modifyRelative();
						}else if (inputMode == 1){
							((TextView)getView().findViewById(R.id.bindParent_relative)).setText(relativeName);
						}
						getView().findViewById(R.id.panel_popup_mask_relative).setVisibility(View.INVISIBLE);
					}break;
					case R.id.btn_waipo:{
						relativeType = 5;
						relativeName = "外婆";
						if (inputMode == 0){
							modifyRelative();
						}else if (inputMode == 1){
							((TextView)getView().findViewById(R.id.bindParent_relative)).setText(relativeName);
						}
						getView().findViewById(R.id.panel_popup_mask_relative).setVisibility(View.INVISIBLE);
					}break;
					case R.id.btn_other:{
						// Code 6 starts with a default label and opens the edit box; the relation
						// is sent or copied only when its OK button supplies a name. Closing the
						// box another way leaves 6 and the default label in the fields without
						// sending them.
						relativeType = 6;
						relativeName = "家长";
						
						((EditText)getView().findViewById(R.id.panel_edit_inputEt)).setHint("请输入自定义称谓");
						
						getView().findViewById(R.id.panel_popup_mask_relative).setVisibility(View.INVISIBLE);
						getView().findViewById(R.id.panel_popup_mask_inputEt).setVisibility(View.VISIBLE);
					}break;
					
					case R.id.panel_edit_btnOK:{
						// Blank input is ignored and the box stays open.
						String editStr = "" + ((EditText)getView().findViewById(R.id.panel_edit_inputEt)).getText();
						if (!MyUtils.isBlank(editStr)){
							if (inputMode == 0){
								relativeName = editStr;
								modifyRelative();
								
								getView().findViewById(R.id.panel_popup_mask_inputEt).setVisibility(View.INVISIBLE);
								((EditText)getView().findViewById(R.id.panel_edit_inputEt)).setText("");
							}else if (inputMode == 1){
								relativeName = editStr;
								((TextView)getView().findViewById(R.id.bindParent_relative)).setText(relativeName);
								
								getView().findViewById(R.id.panel_popup_mask_inputEt).setVisibility(View.INVISIBLE);
								((EditText)getView().findViewById(R.id.panel_edit_inputEt)).setText("");
							}else if (inputMode == 2){
								// Dashes and spaces are stripped before the length check;
								// "123-4567 8901" becomes "12345678901", which has 11 characters
								// and is accepted. A result that MyUtils.isBlank treats as blank
								// is also accepted and clears the phone field.
								String mobile = editStr.replace("-", "").replace(" ", "").trim();
								if (MyUtils.isBlank(mobile) || mobile.length() == 11){
									((TextView)getView().findViewById(R.id.bindParent_phone)).setText(mobile);
									
									getView().findViewById(R.id.panel_popup_mask_inputEt).setVisibility(View.INVISIBLE);
									((EditText)getView().findViewById(R.id.panel_edit_inputEt)).setText("");					
								}else{
									MyUIHelper.showShortToast(getActivity(), "手机号位数难道不是11位吗?");
								}
							}
						}					
					}break;
		}
	}
	
	/**
	 * Inner adapter over the fragment's list; because it is non-static, its row clicks write the
	 * fragment's childInfo and call showDetailView.
	 */
	class ChildListAdapter extends BaseAdapter {

		private Context context;
		/**
		 * Shadows the fragment's field but is handed the same list object, so the changes refresh
		 * makes are what getCount and getItem see.
		 */
		private List<? extends StudentInfo> list = null;

		public ChildListAdapter(Context context, List<?extends StudentInfo> list,
				View.OnClickListener listen) {

			this.context = context;
			this.list = list;
		}

		// 获取长度
		public int getCount() {
			// A null list counts as empty.
			return list == null ? 0 : list.size();
		}

		// 获取Item
		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			// IDs are positions, so they change meaning when the list is reloaded in a different
			// order.
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Recycled rows reuse their ViewHolder from the tag instead of searching the view tree
			// again.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.child_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.headView = (ImageView) convertView.findViewById(R.id.headView);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			try{			
				StudentInfo info = (StudentInfo)getItem(position);
				
				String headImgUrl = info.getHeadImgUrl();
				MyImageViewHelper.showHeadImage(viewHolder.headView, headImgUrl, Common_Define.USER_DATA_HEAD);
				
				String childName = info.getName();
				viewHolder.nameView.setText(childName);
				
				// The listener is set again on each bind, so a recycled row points at its current
				// position.
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						childInfo = list.get(position);
						showDetailView();
					}
				});
			}catch (Exception e) {
				// A row that fails to bind is still returned, so the list keeps its layout.
				MyExceptionHelper.printStackTrace(e);
			}
			
			return convertView;
		}

		private class ViewHolder {
			ImageView headView;
			TextView nameView;
		}

	}

}
