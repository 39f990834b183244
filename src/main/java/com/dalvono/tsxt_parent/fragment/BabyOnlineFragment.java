/*
 * Lists the cameras for the current class and opens a camera's viewer when a row is tapped. On
 * each resume the fragment registers itself with MyFragmentManager and titles the screen from the
 * "CurModelParams" JSON in shared preferences. It then either queues a BABYONLINE_GET_LIST task
 * carrying that JSON's school and class fields, or shows the mask panel when "CurChildInfo" has
 * EnableBabyOnline false. refresh copies a non-empty camera list from that task's result into the
 * list the adapter reads. Back and close both go to the FaXianFragment; only back also clears
 * "CurModelParams".
 */
package com.dalvono.tsxt_parent.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.MyImageViewHelper;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentBase;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.Common_Define;
import com.ixvalia.common.ui.FaXianFragment;
import com.videogo.openapi.bean.EZCameraInfo;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.TSXT_Define;
import com.dalvono.tsxt_parent.activity.BabyOnlineActivity;
import com.dalvono.tsxt_parent.service.ServiceTaskDefine;
import com.dalvono.tsxt_parent.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BabyOnlineFragment extends MyFragmentBase implements View.OnClickListener, IFragment {
	private static boolean DEBUG = MyLogger.DEBUG;
	
	private BabyOnlineAdapter adapter;
	
	/**
	 * The adapter keeps this same list object, so refresh changes it in place rather than
	 * replacing it, and the rows follow after notifyDataSetChanged.
	 */
	private List<EZCameraInfo> list = new ArrayList<EZCameraInfo>();
	
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// TAG and FRAG_ID are set here, not in a constructor, so registration in onResume and
		// removal by name in onBackClick and onClick depend on onCreateView having run first.
		TAG = ".BabyOnlineFragment";
        FRAG_ID = TSXT_Define.FRAGID_BABYONLINE;
        
		View rootView = inflater.inflate(R.layout.babyonline_fragment, container, false);
    	return rootView;
    }

	public void onResume(){
		super.onResume();
		MyLogger.d(DEBUG, TAG, "onResume");
		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID,this);

        // A missing or unparsable "CurModelParams" value throws here and is only logged, leaving
        // the title as the layout set it.
        try{
        	String paramsStr = MyUtils.getSharedPreference(getActivity()).getString("CurModelParams", "");
        	JSONObject modelParams = new JSONObject(paramsStr);
        	
        	TextView txtView = (TextView) getView().findViewById(R.id.title);
        	txtView.setText(modelParams.getString("ChildName")+"的宝贝在线");
        }
        catch(Exception e){
        	MyExceptionHelper.printStackTrace(e);
        }

		// initUI runs on every resume, so each time a fresh adapter over the same list is attached
		// and the click listeners are set again.
		initUI(getView());
		try{
			String paramsStr = MyUtils.getSharedPreference(getActivity()).getString("CurChildInfo", "");
			JSONObject obj = new JSONObject(paramsStr);
			
			// getBoolean throws when the key is absent; the catch then skips both the list request
			// and the mask.
			boolean enableBabyOnline = obj.getBoolean("EnableBabyOnline");
			if(enableBabyOnline)
				getListData();
			else
				getView().findViewById(R.id.panel_mask).setVisibility(View.VISIBLE);
		}
		catch(Exception e){
            MyExceptionHelper.printStackTrace(e);			
		}

	}

	private void initUI(View rootView)
	{
    	getView().findViewById(R.id.btn_back).setOnClickListener(this);
    	getView().findViewById(R.id.btn_close).setOnClickListener(this);
    	
    	ListView mListView = (ListView) getView().findViewById(R.id.list);
        adapter = new BabyOnlineAdapter(getActivity(), list);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,	int position, long arg3) {
				// The shown title keeps only the text after the last '@', e.g. "cam@Class 1"
				// becomes "Class 1"; a name without '@' is used whole.
				final EZCameraInfo cameraInfo = list.get(position);
				String cameraName = list.get(position).getCameraName();
				String tempStr = cameraName;
				if (cameraName.contains("@")) {
					tempStr = cameraName.substring(cameraName.lastIndexOf("@") + 1);
				}
				final String displayTitle = tempStr;
				
				// The viewer activity gets the camera object under the extra key
				// "com.videogo.EXTRA_CAMERA_INFO" and the cut name as "DisplayTitle".
				new Thread() {
					public void run() {		
						Intent intent = new Intent(getActivity(), BabyOnlineActivity.class);
						intent.putExtra("DisplayTitle", displayTitle);
						intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", cameraInfo);
						startActivity(intent);
					}
				}.start();
			}
		});
        
    }
	 
	/**
	 * The rootView argument is not used; updating only requests the camera list again.
	 */
	protected void updateUI(View rootView)
    {
		getListData();
    }

	/**
	 * Builds a single BABYONLINE_GET_LIST task from four string fields of "CurModelParams"; if any
	 * field is missing, JSONException is caught and no task is queued.
	 */
	private void getListData()
	{
        try{
        	String paramsStr = MyUtils.getSharedPreference(getActivity()).getString("CurModelParams", "");
        	JSONObject modelParams = new JSONObject(paramsStr);
        
    		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
    		
    		Map<String, Object>	param = new HashMap<String, Object>();
    		param.put("SchoolCode", modelParams.getString("SchoolCode"));
    		param.put("SchoolName", modelParams.getString("SchoolName"));
    		param.put("ClassCode", modelParams.getString("ClassCode"));
    		param.put("ClassName", modelParams.getString("ClassName"));

    		taskList.add( new ServiceTask(ServiceTaskDefine.BABYONLINE_GET_LIST,param));
    		
    		TaskService.AddToTaskQuene(false, taskList);
    	}
    	catch(JSONException e)
    	{
        	MyExceptionHelper.printStackTrace(e);
    	}
	}

	
	public void onBackClick()
	{
		// After this clear, a later resume cannot parse "CurModelParams", so the title is left
		// unset and getListData queues nothing until new params are stored.
		MyUtils.getSharedPreference(getActivity()).edit().putString("CurModelParams", "").commit();

		// This fragment is dropped from the manager by TAG, then an existing FaXianFragment is
		// reused by name or a new one is created.
		MyFragmentManager.getInstance().removeFragmentByName(TAG);
    	
		Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".FaXianFragment");
        if(fragment ==null)
	    	fragment = new FaXianFragment();
	    MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 0);
    }

   	@Override
   	public void refresh(int taskId, Object args) {
   		// With Result 0, an empty list leaves the rows already shown; any non-zero Result is
   		// passed to showErrMsg.
   		if(taskId==ServiceTaskDefine.BABYONLINE_GET_LIST){
   			Map<String, Object> result = (Map<String, Object>) args;
   			int res = (Integer)result.get("Result");
   			if(res==0){
   	   			List<EZCameraInfo> tempList = (List<EZCameraInfo>)result.get("List");
   	   			if(tempList.size()>0){
   	   		   		// The list is emptied and notified before refilling, then notified again once
   	   		   		// tempList is copied in.
   	   		   		list.clear();
   	   		   		if(adapter!=null)
   	   		   			adapter.notifyDataSetChanged();
   	   		   		list.addAll(tempList);
   	   		   		if(adapter!=null)
   	   		   			adapter.notifyDataSetChanged();
   	   			}
   			}
   			else{
   	   			MyUIHelper.showErrMsg(getActivity(), res);
   			}
   		}
   	}

   	/**
   	 * Any message sent to this handler shows the same "camera not online" toast, whatever its
   	 * content.
   	 */
   	private Handler msgHandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
        	MyUIHelper.showShortToast(getActivity(), "该摄像头不在线");
        }
    }; 
    	
	/**
	 * Rows reuse their views through a Holder kept in each view's tag; the list is the fragment's
	 * own, held by reference.
	 */
	private class BabyOnlineAdapter extends BaseAdapter
	{
		private Activity activity;
		private List<EZCameraInfo> list;
		
	    public BabyOnlineAdapter(Activity activity,List<EZCameraInfo>list){
	    	this.activity = activity;
	    	this.list = list;
	    }
	        
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int pos) {
			return list.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// The position serves as the row id, so ids change when the list is refilled.
			return pos;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			Holder holder;
			// A view is inflated only when no recycled one is passed in; otherwise the Holder
			// comes back from its tag.
			if (view == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				view = inflater.inflate(R.layout.babyonline_list_item, null);
				holder = new Holder();
				holder.imageView = (ImageView) 
	            		view.findViewById(R.id.imageView1);
	            holder.nameView = 
	            		(TextView) view.findViewById(R.id.name);
	            view.setTag(holder);
			}
			else {
				holder = (Holder) view.getTag();
			}
	
	        try {
	        	EZCameraInfo item = list.get(pos);
	        	String picUrl = item.getPicUrl();
	        	
	            // The cache file name is the URL's last segment with its leading '/', e.g.
	            // ".../p/a.jpg" gives USER_DATA_ICON + "/a.jpg". A camera without a picture URL
	            // shows none (a download still running for the row's earlier camera is dropped).
	            // A null name throws into the catch, and the recycled row keeps its earlier name.
	            if (MyUtils.isBlank(picUrl)) {
	            	holder.imageView.setTag(null);
	            	holder.imageView.setImageDrawable(null);
	            } else {
	            	MyImageViewHelper.showNetImage(activity,holder.imageView,picUrl, 
	            			Common_Define.USER_DATA_ICON+picUrl.substring(picUrl.lastIndexOf("/")));
	            }
	
	            // Same rule as in the click handler: only the text after the last '@' is shown.
	            String cameraName = item.getCameraName();
	            if (cameraName.contains("@")) {
	                holder.nameView.setText(cameraName.substring(cameraName.lastIndexOf("@") + 1));
	            }
            	else
            		holder.nameView.setText(cameraName);
			} 
			catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
			return view;
		}

		class Holder {
			TextView nameView;
			ImageView imageView;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_back:
			{
				onBackClick();
				break;
			}
			// Same navigation as onBackClick, except that "CurModelParams" is kept.
			case R.id.btn_close:
			{
				MyFragmentManager.getInstance().removeFragmentByName(TAG);
				
				Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".FaXianFragment");
		        if(fragment ==null)
			    	fragment = new FaXianFragment();
			    MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 0);
				break;
			}
		}
	}

}
