/*
 * Shows the current child's contact list and a detail panel for a chosen teacher, from which the
 * user can start a chat, place a call, send a text or copy the number. On each resume the fragment
 * registers itself with MyFragmentManager, wires its views, reads the child record from shared
 * preferences and, while the list is still empty, queues a CONTACTS_GET_LIST task. The result
 * arrives later through refresh, which refills the list that the adapter also reads. Tapping a row
 * whose name ends in 家长 (parent) goes straight to chat. Other rows fill the detail panel and
 * remember the row index and phone number that the buttons use. onBackClick closes the detail
 * panel first and leaves the screen only when the panel is already hidden.
 */
package com.dalvono.tsxt_parent.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.MyImageViewHelper;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentBase;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.Common_Define;
import com.ixvalia.common.models.ContactInfo;
import com.ixvalia.common.ui.ChatDetailFragment;
import com.ixvalia.common.ui.ChatListFragment;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.TSXT_Define;
import com.dalvono.tsxt_parent.service.ServiceTaskDefine;
import com.dalvono.tsxt_parent.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ContactsFragment extends MyFragmentBase implements IFragment,View.OnClickListener{
	
	/**
	 * TeacherListAdapter holds this same list object, so refresh fills it in place (clear, then
	 * addAll) and the list view shows the new rows after notifyDataSetChanged. Assigning a new
	 * list to this field would leave the adapter showing the old one.
	 */
	private List <ContactInfo> list = null;
	private TeacherListAdapter adapter = null;
	/**
	 * Index of the row last opened in the detail panel, read by btnChat; it stays 0 until a
	 * non-parent row is tapped.
	 */
	int curSelectIndex = 0;
	private String curChildName = "";
	/**
	 * Number of the contact shown in the detail panel, used by the call, message and copy buttons.
	 */
	private String curPhone = "";
	public ContactsFragment(){
		// The list is created once in the constructor rather than per view, so it outlives view
		// recreation and onResume skips the fetch when contacts are already loaded.
		list = new ArrayList <ContactInfo>();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// onResume registers the fragment under FRAG_ID and onBackClick removes it by TAG, so both
		// must be set before either runs.
		TAG = ".ContactsFragment";
		FRAG_ID = TSXT_Define.FRAGID_CONTACTS;
		View rootView = inflater.inflate(R.layout.contacts_fragment, container, false);
		
		return rootView;
	}
	@Override
	public void onResume() {
		super.onResume();
		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, this);
		
		// Runs on every resume, so listeners are reattached and a new adapter is built over the
		// same list each time.
		initUI(getView());
		try{
			// A missing key yields "", which the JSONObject constructor rejects with an exception.
			// The title and the fetch are then skipped, and the exception is only printed.
			JSONObject curChildInfo = new JSONObject(MyUtils.getSharedPreference(getActivity())
					.getString("CurChildInfo",""));
			curChildName = curChildInfo.getString("ChildName");
			((TextView)getView().findViewById(R.id.title)).setText(curChildName+"的通讯录");
			// Skips refetching on later resumes. If the server returns no rows, the list stays
			// empty and the request repeats on the next resume.
			if(list.size() == 0){
				getListData(curChildInfo.getString("ChildCode"));
			}
		}catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		
	} 
	
	private void initUI(View rootView){
		rootView.findViewById(R.id.btn_titleLeft).setOnClickListener(this);
		rootView.findViewById(R.id.btn_back).setOnClickListener(this);
		
		rootView.findViewById(R.id.detail_bottom_bar).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.btnChat).setOnClickListener(this);
		rootView.findViewById(R.id.btnPhone).setOnClickListener(this);
		
		rootView.findViewById(R.id.panel_popup_mask).setOnClickListener(this);
		
		rootView.findViewById(R.id.btn_pop_cancel).setOnClickListener(this);
		rootView.findViewById(R.id.btn_call).setOnClickListener(this);
		rootView.findViewById(R.id.btn_message).setOnClickListener(this);
		rootView.findViewById(R.id.btn_copy).setOnClickListener(this);
		
		ListView listView = (ListView) rootView.findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
				ContactInfo contactInfo = list.get(position);
				// A name ending in 家长 opens a chat directly with chat type 10. Any other contact
				// is shown in the detail panel instead.
				if(contactInfo.getName().endsWith("家长")){
					startChat(contactInfo.getID(),contactInfo.getName(),10,
							contactInfo.getHeadImgUrl(),curChildName+"的家长");
				}else{
					curSelectIndex = position;
					// Stored because the popup buttons act on curPhone after the row is no longer
					// on screen.
					curPhone = contactInfo.getUserMobile();
					ImageView headView = (ImageView)getView().findViewById(R.id.detail_teacher_headView);										
					String headImgUrl = contactInfo.getHeadImgUrl();
					MyImageViewHelper.showHeadImage(headView,headImgUrl,Common_Define.USER_DATA_HEAD);
					
					((TextView)getView().findViewById(R.id.detail_teacher_name)).setText(contactInfo.getName());
					((TextView)getView().findViewById(R.id.detail_teacher_xuexiao)).setText(contactInfo.getSchoolName());
					String work = contactInfo.getWork();
					// A head teacher (班主任) is shown as "<child>的班主任". Other roles get 老师 appended,
					// so a work value of 数学 becomes "<child>的数学老师".
					if (work.equals("班主任")){
						((TextView)getView().findViewById(R.id.detail_teacher_zhiwei)).setText(curChildName+"的"+work);
					}else {
						((TextView)getView().findViewById(R.id.detail_teacher_zhiwei)).setText(curChildName+"的"+work+"老师");	
					}
					((TextView)getView().findViewById(R.id.detail_teacher_phone)).setText(contactInfo.getUserMobile());
					
					// Hiding the list and showing panel_detail creates the state that onBackClick
					// tests to decide between closing the panel and leaving the screen.
					getView().findViewById(R.id.field_list).setVisibility(View.INVISIBLE);
					getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
					getView().findViewById(R.id.panel_detail).setVisibility(View.VISIBLE);
				}
			}
			
		});
		// The adapter wraps the fragment's own list instance, so later in-place changes to list
		// reach it.
		adapter = new TeacherListAdapter(getActivity(),list,null);
		listView.setAdapter(adapter);
		
	}
	
	/**
	 * The fetch is asynchronous: the task is only queued here, and the contacts come back through
	 * refresh with taskId CONTACTS_GET_LIST.
	 */
	private void getListData(String childCode){
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("ChildCode", childCode);
		taskList.add(new ServiceTask(ServiceTaskDefine.CONTACTS_GET_LIST, param));
		
		TaskService.AddToTaskQuene(false,taskList);
	}
	@Override
	public void onClick(View v) {
		MyUIHelper.hideKeyBoard(getActivity());
		switch (v.getId()) {
		case R.id.btn_titleLeft:
		case R.id.btn_back:
			onBackClick();
			break;
		// Tapping the dimmed mask around the popup dismisses it, the same as the cancel button.
		case R.id.panel_popup_mask:
		case R.id.btn_pop_cancel:
			getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
			break;
		case R.id.btnChat:{
			// Uses the row last shown in the detail panel, with chat type 1, unlike the 10 used
			// for parent rows.
			ContactInfo contactInfo = list.get(curSelectIndex);
			
			startChat(contactInfo.getID(),contactInfo.getName(),
					1,contactInfo.getHeadImgUrl(),curChildName+"的家长");
			}
			break;
		case R.id.btnPhone:{
			// Opens the popup that holds call, message and copy. Each of those hides it again
			// before acting on curPhone.
			getView().findViewById(R.id.panel_popup_mask).setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btn_call:{
			getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
			MyUtils.makePhoneCall(getActivity(),curPhone);}
			break;
		case R.id.btn_message:{
			getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
			MyUtils.callSMSUI(getActivity(),curPhone);
			}
			break;
		case R.id.btn_copy:{
			getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
			MyUtils.copyTextToClipboard(getActivity(),curPhone);
			}
			break;
		}
		
	}
	@Override
	public void refresh(int taskId, Object args) {
		// Other task ids are ignored. Result 0 replaces the rows; any other code goes to
		// showErrMsg and the current rows are kept.
		if(taskId == ServiceTaskDefine.CONTACTS_GET_LIST){
			Map<String, Object> result = (Map<String, Object>)args;
			int res = (Integer)result.get("Result");
			if(res == 0){
				list.clear();
				list.addAll((List<ContactInfo>)result.get("List"));
				// adapter stays null until initUI has run, so a result arriving earlier only fills
				// the list.
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			}else{
				MyUIHelper.showErrMsg(getActivity(), res);
			}
		}		
	}
	/**
	 * Builds a JSON description of the chat, saves it and the partner's code to preferences, then
	 * switches to the chat detail screen. All three branches write the same keys. Chat type 7 sets
	 * ChatStudent to 1, and every other type sets it to 0.
	 */
	private void startChat(String chatUserCode,String chatUserName,int chatType,String headImageUrl,String sendUserName){
		try{
			
			JSONObject chatInfo = new JSONObject();
			// StartFrom records this screen's FRAG_ID in the chat description.
			chatInfo.put("StartFrom", FRAG_ID);
			if(chatType == 7){
				chatInfo.put("ChatUserCode", chatUserCode);
				chatInfo.put("ChatUserName", chatUserName);
				chatInfo.put("ChatUserType", chatType);
				chatInfo.put("ChatUserHeadImageUrl", headImageUrl);
				chatInfo.put("SendUserName", MyUtils.getSharedPreference(getActivity()).getString("UserName", ""));
				chatInfo.put("ChatStudent", 1);
				chatInfo.put("ChatParent", 0);
				chatInfo.put("TargetUserArray", "");
			}else if(chatType == 1){
				chatInfo.put("ChatUserCode", chatUserCode);
				chatInfo.put("ChatUserName", chatUserName);
				chatInfo.put("ChatUserType", chatType);
				chatInfo.put("ChatUserHeadImageUrl", headImageUrl);
				chatInfo.put("SendUserName", MyUtils.getSharedPreference(getActivity()).getString("UserName", ""));
				chatInfo.put("ChatStudent", 0);
				chatInfo.put("ChatParent", 0);
				chatInfo.put("TargetUserArray", "");
			}else {
				chatInfo.put("ChatUserCode", chatUserCode);
				chatInfo.put("ChatUserName", chatUserName);
				chatInfo.put("ChatUserType", chatType);
				chatInfo.put("ChatUserHeadImageUrl", headImageUrl);
				chatInfo.put("SendUserName", MyUtils.getSharedPreference(getActivity()).getString("UserName", ""));
				chatInfo.put("ChatStudent", 0);
				chatInfo.put("ChatParent", 0);
				chatInfo.put("TargetUserArray", "");
			}
			
			// Reuses a registered ChatDetailFragment when one exists, otherwise creates a new one.
			Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".ChatDetailFragment");
			if(fragment == null){
				fragment = new ChatDetailFragment();
			}
			if(fragment != null){
				// CurChatUserCode goes to the preferences from MyUtils.getSharedPreference, while
				// CurChatInfo goes to the private "data" file. commit writes both synchronously
				// before the fragment switch.
				MyUtils.getSharedPreference(getActivity())
							.edit().putString("CurChatUserCode",chatUserCode).commit();
				getActivity().getSharedPreferences("data",Context.MODE_PRIVATE)
							.edit().putString("CurChatInfo", chatInfo.toString()).commit();
				MyFragmentManager.getInstance().changeFragment(getActivity(), fragment,1);
			}
		}catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		
	}
	@Override
	public void onBackClick() {
		// An INVISIBLE detail panel means the list is showing, so back leaves for the chat list.
		// Otherwise back closes the panel and popup and restores the list.
		if( View.INVISIBLE == getView().findViewById(R.id.panel_detail).getVisibility()){
			// This fragment is unregistered by TAG before the switch, so a later visit creates or
			// finds a fresh registration.
			MyFragmentManager.getInstance().removeFragmentByName(TAG);
			Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".ChatListFragment");
			if (fragment == null) {
				fragment = new ChatListFragment();
			}
			MyFragmentManager.getInstance().changeFragment(getActivity(),fragment,2);
		}else{			
			// The detail fields are emptied and the head image reset to the default drawable, so
			// the panel holds no trace of the last contact.
			getView().findViewById(R.id.panel_detail).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
			
			getView().findViewById(R.id.field_list).setVisibility(View.VISIBLE);
			
			((ImageView)getView().findViewById(R.id.detail_teacher_headView)).setBackgroundResource(R.drawable.icon_touxiang_man);
			((TextView)getView().findViewById(R.id.detail_teacher_name)).setText("");
			((TextView)getView().findViewById(R.id.detail_teacher_xuexiao)).setText("");
			((TextView)getView().findViewById(R.id.detail_teacher_zhiwei)).setText("");
			((TextView)getView().findViewById(R.id.detail_teacher_phone)).setText("");
		}
	}
	/**
	 * Binds each contact to a row with a head image and a name prefixed by its role.
	 */
	class TeacherListAdapter extends BaseAdapter{
		private Context context;
		private List<? extends ContactInfo> list;
		
		public TeacherListAdapter(Context context,List<? extends ContactInfo> list,View.OnClickListener listen){
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			
			// A null list counts as zero rows.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			// A row's id is simply its position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder =null;
			// A row view and its ViewHolder are created only when no recycled view is given.
			// Otherwise the holder cached in the tag is reused, saving the findViewById calls.
			if(convertView == null)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.contacts_list_item, null);
				viewHolder = new ViewHolder();
				
				viewHolder.headView = (ImageView)convertView.findViewById(R.id.headView);
				viewHolder.nameView = (TextView)convertView.findViewById(R.id.name);
				
				
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			// An exception while binding is printed, and the row is returned with whatever it last
			// showed.
			try{
				ContactInfo contactInfo = (ContactInfo)getItem(position);
				
				String headImgUrl = contactInfo.getHeadImgUrl();
				MyImageViewHelper.showHeadImage(viewHolder.headView,headImgUrl,Common_Define.USER_DATA_HEAD);
								
				String userName = contactInfo.getName();
				String work = contactInfo.getWork();
				// A blank name shows empty text. A name with a role renders as 【role】 in #FF6E53
				// followed by the name in black, for example 【班主任】 then the name. A name with a
				// blank role shows the plain name.
				if(!MyUtils.isBlank(userName)){
					if(!MyUtils.isBlank(work)){
						String formatTitleStr = "<font color='#FF6E53'>【" + work + "】"
								+ "</font><font color='black'>" + userName + "</font> ";
						viewHolder.nameView.setText(Html.fromHtml(formatTitleStr));
					}else{
						viewHolder.nameView.setText(userName);
					}
				}else{
					viewHolder.nameView.setText("");
				}
			}catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
			return convertView;
		}
		private class ViewHolder{
			
			ImageView headView;
			TextView nameView;
			
		}
		
	}
}
