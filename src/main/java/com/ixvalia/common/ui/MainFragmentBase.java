/*
 * Base for a home-screen fragment that shows the signed-in user's profile and slide menu, an
 * advert banner, a grid backed by the inherited list, a paged notice list and a daily login-bonus
 * panel. Subclasses supply the network requests through six abstract methods, and refresh
 * dispatches each result by task ID, updating alertList, list and their adapters. Settings are
 * read from SharedPreferences keys such as CurUserInfo, CurChildInfo and UserType. Links are
 * opened by writing a CurWebView JSON entry and then switching to WebViewFragment through
 * MyFragmentManager. onCreateView sets TAG and FRAG_ID, and each onResume rebuilds listeners and
 * adapters before sending the requests.
 */
package com.ixvalia.common.ui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.model.AdvertInfo;
import com.zalmerio.framework.ui.MyCircleImageView;
import com.zalmerio.framework.ui.MyImageViewHelper;
import com.zalmerio.framework.ui.MyPullRefreshListView;
import com.zalmerio.framework.ui.MyPullRefreshListView.OnLoadMoreListener;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.ui.viewpager.MyViewPagerHelper;
import com.zalmerio.framework.utils.MyTimeHelper;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.Common_Define;
import com.ixvalia.common.models.NoticeInfo;
import com.ixvalia.common.models.NoticeTypeInfo;
import com.ixvalia.common.service.CommonServiceTaskDefine;
import com.dalvono.tsxt_parent.ParentsDataMgr;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.TSXT_Define;
import com.dalvono.tsxt_parent.adapter.MainAlertAdapter;
import com.dalvono.tsxt_parent.fragment.ChildFragment;
import com.dalvono.tsxt_parent.fragment.ChildSwitchFragment;
import com.dalvono.tsxt_parent.fragment.ZiYuanKuFragment;
import com.dalvono.tsxt_parent.service.ServiceTaskDefine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MainFragmentBase extends FaXianBaseFragment implements
		IFragment, OnClickListener {
	/**
	 * Copy of the framework's logging switch, passed to every MyLogger call in this class.
	 */
	protected final boolean DEBUG = MyLogger.DEBUG;
	/**
	 * Replaced by a new helper on each advert response that yields a list; onPause stops only the
	 * most recent one, and stays null until the first such response.
	 */
	private MyViewPagerHelper myViewPagerHelper = null;

	/**
	 * Seeds alertList with the placeholder at index 0 before any load, so that refresh can always
	 * insert new notices at index 1.
	 */
	public MainFragmentBase() {
		list = new ArrayList<>();
		alertList = new ArrayList<NoticeInfo>();
		NoticeInfo noticeInfo = new NoticeInfo();
		alertList.add(noticeInfo);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This log runs before TAG is assigned below, so it is written under whatever value TAG
		// held before.
		MyLogger.d(DEBUG, TAG, "onCreateView");

		TAG = ".MainFragment";
		FRAG_ID = TSXT_Define.FRAGID_MAIN;

		View rootView = inflater.inflate(R.layout.main_fragment, container,
				false);
		columnNum = 5;

		MyUIHelper.resizeLayout(rootView, getResources());
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		((RadioGroup) getView().findViewById(com.ixvalia.common.R.id.bottom_bar))
				.setOnCheckedChangeListener(null);
		// The bottom-bar listener detached above is attached again by initUI in onResume; the
		// banner is stopped only if an advert response has already created a helper.
		if (myViewPagerHelper != null) {
			myViewPagerHelper.stopPlay();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers this instance under FRAG_ID each time it resumes, so the manager can find it
		// again.
		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, this);

		// initUI runs before the requests below, so the notice adapter and view listeners already
		// exist when they are sent.
		initUI(getView());

		getAdvertList_Main();

		getMainList();

		try {
			SharedPreferences preference = MyUtils
					.getSharedPreference(getActivity());
			// A missing UserType counts as 2, which scopes notices to the current child's school.
			int userType = preference.getInt("UserType", 2);

			String noticeCategoryID = "";
			if (userType == 2) {
				JSONObject curChildInfo = new JSONObject(
						MyUtils.getSharedPreference(getActivity()).getString(
								"CurChildInfo", ""));
				// With SchoolCode "A12" this yields "1:A12:0:0"; for any other user type the ID
				// stays empty.
				noticeCategoryID = "1:"
						+ curChildInfo.getString("SchoolCode") + ":0:0";
			}
			// Start index 1 is treated by refresh as a fresh first page, which it then follows
			// with a second request at 0.
			getAlertListData(1, noticeCategoryID, alertList);
		} catch (Exception e) {
			// A missing or malformed CurChildInfo throws here, so no notice request is sent; the
			// signed-day query below still runs because it sits outside the try.
			MyExceptionHelper.printStackTrace(e);
		}
		queryIntegralSingedDay();
	}

	/**
	 * Rebinds all click handlers, fills the profile and menu views from CurUserInfo, and creates a
	 * new notice adapter and bottom-bar listener on every resume.
	 */
	private void initUI(View rootView) {
		rootView.findViewById(R.id.btn_titleLeft).setOnClickListener(this);
		rootView.findViewById(R.id.btn_back).setOnClickListener(this);
		rootView.findViewById(R.id.btn_close).setOnClickListener(this);

		rootView.findViewById(R.id.btnPersonal).setOnClickListener(this);
		rootView.findViewById(R.id.btnChild).setOnClickListener(this);
		rootView.findViewById(R.id.btnChangePassword).setOnClickListener(this);
		rootView.findViewById(R.id.btnSetting).setOnClickListener(this);

		try {

			SharedPreferences preference = MyUtils
					.getSharedPreference(getActivity());
			// An absent CurUserInfo gives an empty string, which the JSONObject constructor
			// rejects; the catch then skips the rest of the profile block, but list and bottom-bar
			// setup below still run.
			JSONObject curUserInfo = new JSONObject(
					preference.getString("CurUserInfo", ""));

			((TextView) rootView.findViewById(R.id.myName)).setText(curUserInfo
					.getString("UserName"));
			((TextView) rootView.findViewById(R.id.myPhone)).setText(curUserInfo
					.getString("UserMobile"));
			((TextView) rootView.findViewById(R.id.myScore)).setText(curUserInfo
					.getString("Integral"));

			// A missing ChildCount reads as 0, so the switch button is shown; only a count of
			// exactly 1 hides it.
			int childCount = preference.getInt("ChildCount", 0);
			((TextView) rootView.findViewById(R.id.title)).setText(curUserInfo
					.getString("UserName"));
			JSONObject curChildInfo = new JSONObject(
					preference.getString("CurChildInfo", ""));
			Button btnSwitchChild = null;
			if (childCount == 1) {
				rootView.findViewById(R.id.btnSwitchChild).setVisibility(
						View.INVISIBLE);
			} else {
				btnSwitchChild = (Button) rootView
						.findViewById(R.id.btnSwitchChild);
				btnSwitchChild.setText("" + curChildInfo.get("ChildName"));
				btnSwitchChild.setVisibility(View.VISIBLE);
				btnSwitchChild.setOnClickListener(this);
			}

			// The same head image URL fills both the title-bar picture and the slide-menu picture.
			String headImageUrl = curUserInfo.getString("HeadImageUrl");
			// 家长界面左侧滑动菜单的头像
			MyCircleImageView headPicView = (MyCircleImageView) rootView
					.findViewById(R.id.headPic);
			MyImageViewHelper.showCircleHeadImage(headPicView, headImageUrl,
					Common_Define.USER_DATA_HEAD);
			MyCircleImageView myHeadPic = (MyCircleImageView) rootView
					.findViewById(R.id.myHeadPic);
			MyImageViewHelper.showCircleHeadImage(myHeadPic, headImageUrl,
					Common_Define.USER_DATA_HEAD);

		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		MyPullRefreshListView alertListView = (MyPullRefreshListView) rootView
				.findViewById(R.id.alertListView);
		alertListView.setOnRefreshListener(null);// 不使用下拉刷新功能
		// refresh can remove this listener once a short or empty page shows there is nothing more
		// to load.
		alertListView.setOnLoadMoreListener(mOnLoadMoreListener);
		alertListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row position minus one is the alertList index, so position 1 is the placeholder
				// at index 0; positions 0 and 1 never open anything.
				if (position > 1) {
					NoticeInfo item = alertList.get(position - 1);
					int noticeType = item.getType();
					if (noticeType == 2
							|| noticeType == 5) {
						try {
							// For types 2 and 5 the content is a JSON array whose first object
							// carries MsgUrl; any parse failure or a missing key lands in the
							// catch and nothing opens.
							String url = new JSONArray(item.getContent())
									.getJSONObject(0).getString("MsgUrl");
							if (!MyUtils.isBlank(url)) {
								Fragment fragment = MyFragmentManager
										.getInstance().getFragmentByName(
												".WebViewFragment");
								if (fragment == null) {
									fragment = new WebViewFragment();
								}
								JSONObject curWebView = new JSONObject();
								curWebView.put("Title",
										item.getNoticeCategoryName());
								curWebView.put("Url", url);
								curWebView.put("StartFrom", TSXT_Define.FRAGID_MAIN);
								// commit() writes synchronously, so CurWebView is stored before
								// the fragment switch below starts.
								MyUtils.getSharedPreference(getActivity())
										.edit()
										.putString(
												"CurWebView",
												curWebView.toString()).commit();
								MyFragmentManager.getInstance()
										.changeFragment(getActivity(),
												fragment, 1);
							}
						} catch (Exception e) {
							MyExceptionHelper.printStackTrace(e);
						}
					}
				}
			}
		});

		// A new adapter is built on every resume over the same alertList, so rows loaded earlier
		// stay visible.
		mainAlertAdapter = new MainAlertAdapter(getActivity(), alertList, this);
		alertListView.setAdapter(mainAlertAdapter);// 设置数据适配器

		RadioGroup bottomBar = (RadioGroup) rootView
				.findViewById(com.ixvalia.common.R.id.bottom_bar);
		bottomBar.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int btnId) {
				Fragment fragment;
				switch (btnId) {
				// Selecting the main tab does nothing, so check(R.id.btn_main) from the close and
				// back paths only resets the bar's selection.
				case R.id.btn_main:
					break;
				case R.id.btn_school:
					fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".FaXianFragment");
					if (fragment == null) {
						fragment = new FaXianFragment();
					}
					if (fragment != null) {
						// Removes this fragment's registration under TAG before switching;
						// onResume adds it again when the screen comes back.
						MyFragmentManager.getInstance().removeFragmentByName(
								TAG);
						MyFragmentManager.getInstance().changeFragment(
								getActivity(), fragment, 0);
					}
					break;
				case R.id.btn_ziyuanku:
					fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".ZiYuanKuFragment");
					if (fragment == null) {
						fragment = new ZiYuanKuFragment();
					}
					if (fragment != null) {
						MyFragmentManager.getInstance().removeFragmentByName(
								TAG);
						MyFragmentManager.getInstance().changeFragment(
								getActivity(), fragment, 0);
					}
					break;
				case R.id.btn_community:
					fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".CommunityFragment");
					if (fragment == null) {
						fragment = new CommunityFragment();
					}
					if (fragment != null) {
						MyFragmentManager.getInstance().removeFragmentByName(
								TAG);
						MyFragmentManager.getInstance().changeFragment(
								getActivity(), fragment, 0);
					}
					break;
				default:
					break;
				}
			}
		});

		MyUIHelper.hideProgressView(getActivity());
	}

	@Override
	public void refresh(int taskId, Object args) {
		if (taskId == CommonServiceTaskDefine.INTEGRAL_QUERY_SIGNED_DAY) {
			Map<String, Object> result = (Map<String, Object>) args;
			int res = (Integer) result.get("Result");
			if (res == 0) {
				showIntegralView();
			}

		} else if (taskId == CommonServiceTaskDefine.INTEGRAL_SEND) {
			MyUIHelper.hideProgressView(getActivity());
			Map<String, Object> result = (Map<String, Object>) args;
			int res = (Integer) result.get("Result");
			// On success the bonus panel is hidden and the score is fetched again, so myScore
			// shows the new total once that query returns.
			if (res == 0) {
				getView().findViewById(R.id.field_integral).setVisibility(
						View.INVISIBLE);
				queryIntegral();
			}
			// The server message is shown whether or not the claim succeeded.
			MyUIHelper.showShortToast(getActivity(), "" + result.get("ErrMsg"));

		} else if (taskId == CommonServiceTaskDefine.INTEGRAL_QUERY) {
			MyUIHelper.hideProgressView(getActivity());
			Map<String, Object> result = (Map<String, Object>) args;
			int res = (Integer) result.get("Result");
			if (res == 0) {
				int integral = (Integer) result.get("Integral");
				((TextView) getView().findViewById(R.id.myScore)).setText(""
						+ integral);
			}

		} else if (taskId == ServiceTaskDefine.MAIN_GET_MODUEL_STATUS) {
			Map<String, Object> result = (Map<String, Object>) args;
			int res = (Integer) result.get("Result");
			if (res == 0) {
				// The list is cleared and refilled in place rather than reassigned, so the same
				// list object stays in use.
				list.clear();
				list.addAll((List) result.get("List"));
				if (adapterGrid != null) {
					adapterGrid.notifyDataSetChanged();
				}
			}

		} else if (taskId == CommonServiceTaskDefine.ADVERT_MAIN_GET_LIST) {
			Map<String, Object> result = (Map<String, Object>) args;
			int res = (Integer) result.get("Result");
			List<AdvertInfo> advertList;
			if (res == 0) {
				advertList = (List<AdvertInfo>) result.get("List");
			} else {
				// On failure the default advert list stands in, so the banner can still show when
				// the request fails.
				advertList = ParentsDataMgr.AdvertGetMainDefault();
			}

			if (advertList != null) {
				// A fresh helper is created on each response, and the default image is swapped for
				// the live banner.
				myViewPagerHelper = new MyViewPagerHelper();
				getView().findViewById(R.id.bannerDefault).setVisibility(
						View.INVISIBLE);
				getView().findViewById(com.ixvalia.common.R.id.banner).setVisibility(
						View.VISIBLE);
				myViewPagerHelper.init(
						getActivity(),
						(ViewPager) getView()
								.findViewById(R.id.bannerViewPager),
						(ViewGroup) getView().findViewById(
								R.id.bannerIndicatorGroup), advertList, 3,
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								ImageView imageView = (ImageView) v;
								String tempStr = "" + imageView.getContentDescription();
								if (!MyUtils.isBlank(tempStr)) {
									// A description without a comma leaves temp with one element,
									// so temp[1] throws and the catch logs it.
									final String[] temp = tempStr.split(",");
									try {
										Fragment fragment = MyFragmentManager
												.getInstance().getFragmentByName(
														".WebViewFragment");
										if (fragment == null) {
											fragment = new WebViewFragment();
										}
										JSONObject curWebView = new JSONObject();
										curWebView.put("Title", temp[0]);
										curWebView.put("Url", temp[1]);
										curWebView.put("StartFrom", TSXT_Define.FRAGID_MAIN);
										MyUtils.getSharedPreference(getActivity())
												.edit()
												.putString(
														"CurWebView",
														curWebView.toString())
												.commit();
										MyFragmentManager.getInstance()
												.changeFragment(getActivity(),
														fragment, 0);

									} catch (Exception e) {
										MyExceptionHelper.printStackTrace(e);
									}
								}
							}
						});
			}

		} else if (taskId == CommonServiceTaskDefine.INTEGRAL_QUERY) {
			MyUIHelper.hideProgressView(getActivity());
			Map<String, Object> result = (Map<String, Object>) args;
			int res = (Integer) result.get("Result");
			if (res == 0) {
				int integral = (Integer) result.get("Integral");
				((TextView) getView().findViewById(R.id.myScore)).setText(""
						+ integral);
			}

		} else if (taskId == CommonServiceTaskDefine.NOTICE_GET_LIST) {
			Map<String, Object> result = (Map<String, Object>) args;
			int res = (Integer) result.get("Result");
			MyPullRefreshListView alertListView = (MyPullRefreshListView) getView()
					.findViewById(R.id.alertListView);
			int startIndex = (Integer) result.get("StartIndex");
			// Start index 0 ends a refresh and any higher index ends a load-more, so the list
			// view's indicator is always stopped whatever the result.
			if (startIndex == 0) {
				alertListView.onRefreshComplete();
			} else if (startIndex >= 1) {
				alertListView.onLoadMoreComplete();
			}

			if (res == 0) {
				List<NoticeInfo> tempList = (List<NoticeInfo>) result.get("List");
				// A page of fewer than 10 notices is taken as the last one, so paging is switched
				// off; a full page switches it back on.
				if (tempList.size() < 10) {
					alertListView.setOnLoadMoreListener(null);
				} else {
					alertListView.setOnLoadMoreListener(mOnLoadMoreListener);
				}

				// Indexes 0 and 1 both start a new first page, so the list is rebuilt with its
				// placeholder before rows are appended; higher indexes append.
				if (startIndex == 0 || startIndex == 1) {
					alertList.clear();
					NoticeInfo item = new NoticeInfo();// 第一条是占位用的，不代表一条实际的消息
					alertList.add(item);
				}
				alertList.addAll(tempList);
				if (mainAlertAdapter != null) {
					mainAlertAdapter.notifyDataSetChanged();
				}

				// After the first page at index 1 arrives, a second request at index 0 is sent
				// with the same category; its result clears and refills the list again.
				if (startIndex == 1) {
					try {
						SharedPreferences preference = MyUtils
								.getSharedPreference(getActivity());
						int userType = preference.getInt("UserType",
								2);
						String noticeCategoryID = "";
						if (userType == 2) {
							JSONObject curChildInfo = new JSONObject(
									MyUtils.getSharedPreference(getActivity())
											.getString("CurChildInfo", ""));
							noticeCategoryID = "1:"
									+ curChildInfo.getString("SchoolCode")
									+ ":0:0";
						}
						getAlertListData(0, noticeCategoryID, alertList);
					} catch (Exception e) {
						MyExceptionHelper.printStackTrace(e);
					}
				}

			} else if (res == 5) {
				if (startIndex == 1) {
					alertListView.setOnLoadMoreListener(null);
				} else if (startIndex > 1) {
					alertListView.setOnLoadMoreListener(null);
					MyUIHelper.showShortToast(
							getActivity(),
							getString(com.zalmerio.framework.R.string.errmsg_no_more_data));
				}
			} else {
				// Any other non-zero code goes to the framework's error message display.
				MyUIHelper.showErrMsg(getActivity(), res);
			}

		} else if (taskId == CommonServiceTaskDefine.CHAT_MSG_GET
				|| taskId == CommonServiceTaskDefine.CHAT_GROUP_MSG_GET
				|| taskId == CommonServiceTaskDefine.CHAT_WATCH_MSG_GET) {
			Map<String, Object> result = (Map<String, Object>) args;
			int res = (Integer) result.get("Result");
			if (res == 0 && list.size() > 1) {
				// Entry 1 of list holds the unread count for tasks 29, 30 and 31. While the grid
				// is not filled yet there is no entry to count on.
				list.get(1).setNewMsgCnt((Integer) result.get("TotalNewMsgCnt"));
				if (adapterGrid != null) {
					adapterGrid.notifyDataSetChanged();
				}
			}

		} else if (taskId == CommonServiceTaskDefine.PUSHMSG_GET) {// 收到新通知，更新界面
			Map<String, Object> result = (Map<String, Object>) args;
			int res = (Integer) result.get("Result");
			if (res == 0) {
				NoticeTypeInfo noticeTypeInfo = (NoticeTypeInfo) result.get("NoticeTypeInfo");
				int noticeTrunkType = noticeTypeInfo.getTrunkType();
				if (noticeTrunkType == 1 && list.size() > 0) {
					// A trunk-type-1 notice only bumps the unread badge on grid entry 0, if the grid
					// is filled. Trunk type 0 becomes a row in the alert list instead.
					int oldNewMsgCnt = list.get(0).getNewMsgCnt();
					list.get(0).setNewMsgCnt(oldNewMsgCnt + 1);
					if (adapterGrid != null) {
						adapterGrid.notifyDataSetChanged();
					}
				} else if (noticeTrunkType == 0) {
					NoticeInfo noticeInfo = (NoticeInfo) result.get("NoticeInfo");
					// Index 1 is directly after the placeholder, so the pushed notice appears as
					// the top real row.
					alertList.add(1, noticeInfo);
					if (mainAlertAdapter != null) {
						mainAlertAdapter.notifyDataSetChanged();
					}
				}
			}

		}
	}

	@Override
	public void onBackClick() {
		// Back first dismisses a visible progress view, then steps back in the embedded web page
		// or returns to the main tab, and otherwise sends the app to the background.
		if (getActivity().findViewById(com.ixvalia.common.R.id.progress).getVisibility() == View.VISIBLE) {
			MyUIHelper.hideProgressView(getActivity());
		} else if (getView().findViewById(com.ixvalia.common.R.id.field_webView).getVisibility() == View.VISIBLE) {
			if (webView.canGoBack()) {
				webView.goBack();// goBack()表示返回WebView的上一页面
			} else {
				((RadioGroup) getView().findViewById(com.ixvalia.common.R.id.bottom_bar)).check(R.id.btn_main);
			}
		} else {
			MyUIHelper.quitToBackground(getActivity());
		}
	}

	/**
	 * Requests the next page starting at the number of real notices already held, using the same
	 * category rule as onResume.
	 */
	private OnLoadMoreListener mOnLoadMoreListener = new OnLoadMoreListener() {

		@Override
		public void onLoadMore() {
			try {
				SharedPreferences preference = MyUtils
						.getSharedPreference(getActivity());
				int userType = preference.getInt("UserType", 2);

				String noticeCategoryID = "";
				if (userType == 2) {
					JSONObject curChildInfo = new JSONObject(
							MyUtils.getSharedPreference(getActivity())
									.getString("CurChildInfo", ""));
					noticeCategoryID = "1:"
							+ curChildInfo.getString("SchoolCode") + ":0:0";
				}
				// With the placeholder plus 10 notices the size is 11, so the request starts at
				// 10; with one real notice it sends 1, which refresh handles as a new first page.
				getAlertListData(alertList.size() - 1, noticeCategoryID,
						alertList);
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Menu buttons open their screen with mode 1 and drop this fragment's registration first;
		// the title button and mask show and hide the slide menu.
		switch (v.getId()) {
		case R.id.btn_titleLeft:
			MyUIHelper.showLeftSlideMenu(getView(), this);
			break;

		case R.id.btn_back:
			onBackClick();// 点击返回按钮，调用后退方法
			break;

		case R.id.btn_close:
			((RadioGroup) getView().findViewById(com.ixvalia.common.R.id.bottom_bar)).check(R.id.btn_main);
			break;

		case R.id.mask:
			MyUIHelper.hideLeftSlideMenu(getView());
			break;

		case R.id.btnSwitchChild:
			Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".ChildSwitchFragment");
			if (fragment == null) {
				fragment = new ChildSwitchFragment();
			}
			if (fragment != null) {
				// Same pattern as the bottom bar: the existing instance is reused when the manager
				// still holds one, otherwise a new one is created.
				MyFragmentManager.getInstance().removeFragmentByName(TAG);
				MyFragmentManager.getInstance().changeFragment(getActivity(),
						fragment, 1);
			}
			break;

		case R.id.btnPersonal:
			fragment = MyFragmentManager.getInstance().getFragmentByName(".PersonalFragment");
			if (fragment == null) {
				fragment = new PersonalFragment();
			}
			if (fragment != null) {
				MyFragmentManager.getInstance().removeFragmentByName(TAG);
				MyFragmentManager.getInstance().changeFragment(getActivity(),
						fragment, 1);
			}
			break;

		case R.id.btnChild:
			fragment = MyFragmentManager.getInstance().getFragmentByName(".ChildFragment");
			if (fragment == null) {
				fragment = new ChildFragment();
			}
			if (fragment != null) {
				MyFragmentManager.getInstance().removeFragmentByName(TAG);
				MyFragmentManager.getInstance().changeFragment(getActivity(),
						fragment, 1);
			}
			break;

		case R.id.btnChangePassword:
			fragment = MyFragmentManager.getInstance().getFragmentByName(".PasswordChangeFragment");
			if (fragment == null) {
				fragment = new PasswordChangeFragment();
			}
			if (fragment != null) {
				MyFragmentManager.getInstance().removeFragmentByName(TAG);
				MyFragmentManager.getInstance().changeFragment(getActivity(),
						fragment, 1);
			}
			break;

		case R.id.btnSetting:
			fragment = MyFragmentManager.getInstance().getFragmentByName(".SettingFragment");
			if (fragment == null) {
				fragment = new SettingFragment();
			}
			if (fragment != null) {
				MyFragmentManager.getInstance().removeFragmentByName(TAG);
				MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 1);
			}
			break;
		}
	}

	/**
	 * Called on every resume; the grid result it leads to is handled in refresh under
	 * MAIN_GET_MODUEL_STATUS, which replaces list.
	 */
	protected abstract void getMainList();

	protected MainAlertAdapter mainAlertAdapter;

	/**
	 * Called with startIndex 1 on resume, 0 as the follow-up after page 1, and the real-notice
	 * count for load-more; noticeCategoryID is empty or "1:<SchoolCode>:0:0".
	 */
	protected abstract void getAlertListData(int startIndex,
			String noticeCategoryID, List<NoticeInfo> alertList);

	protected abstract void getAdvertList_Main();

	/**
	 * Called at the end of every onResume, even when the notice request failed.
	 */
	protected abstract void queryIntegralSingedDay();

	protected abstract void queryIntegral();

	/**
	 * Called from the bonus panel's claim button after the progress view is shown; refresh's
	 * INTEGRAL_SEND branch hides that progress view again.
	 */
	protected abstract void getIntegral();

	protected List<NoticeInfo> alertList;

	/**
	 * Decides from the private preferences whether to show today's bonus panel, then builds its
	 * text and binds its two buttons.
	 */
	protected void showIntegralView() {
		int signedDays = MyUtils.getPrivatePreference(getActivity()).getInt(
				"SignedDays", 1);
		String LastSignedDate = MyUtils.getPrivatePreference(getActivity())
				.getString("LastSignedDate", "");
		boolean bShowIntegralView;
		// The panel shows when no sign-in date is stored or the stored date differs from today's;
		// a date equal to today keeps it hidden.
		if (MyUtils.isBlank(LastSignedDate)) {
			bShowIntegralView = true;
		} else {
			if (LastSignedDate.equals(MyTimeHelper.getCurDate())) {
				bShowIntegralView = false;
			} else {
				bShowIntegralView = true;
			}
		}

		if (bShowIntegralView) {
			final View integralView = getView().findViewById(
					R.id.field_integral);
			// The user name comes from the flat UserName preference key, not from the CurUserInfo
			// JSON used by initUI.
			String welcomeTipTxt = "恭喜"
					+ MyUtils.getSharedPreference(getActivity()).getString(
							"UserName", "") + "：";
			((TextView) integralView.findViewById(R.id.welcomeTipTxt))
					.setText(welcomeTipTxt);
			// The bonus is signedDays plus 4, capped at 10 once signedDays reaches 10; for
			// example, 3 days gives 7 and 15 days gives 10.
			String integralTxt = "\t您已连续登录" + signedDays + "天，\n"
					+ "\t系统送您" + (signedDays >= 10 ? 10 : signedDays + 4) + "块糖块！";
			Spannable integralTxtSpan = new SpannableString(integralTxt);
			// Each number is enlarged 1.5 times and colored #fffd00; the span runs from just after
			// the character before it up to the first unit character after it, e.g. covering "3"
			// and "7" for 3 days.
			integralTxtSpan.setSpan(new RelativeSizeSpan(1.5f),
					integralTxt.indexOf("录") + 1, integralTxt.indexOf("天"),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			integralTxtSpan.setSpan(new ForegroundColorSpan(
					Color.parseColor("#fffd00")), integralTxt.indexOf("录") + 1,
					integralTxt.indexOf("天"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			integralTxtSpan.setSpan(new RelativeSizeSpan(1.5f),
					integralTxt.lastIndexOf("您") + 1, integralTxt.indexOf("块"),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			integralTxtSpan.setSpan(new ForegroundColorSpan(
					Color.parseColor("#fffd00")), integralTxt.lastIndexOf("您") + 1,
					integralTxt.indexOf("块"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			((TextView) integralView.findViewById(R.id.integralTxt))
					.setText(integralTxtSpan);
			integralView.setVisibility(View.VISIBLE);

			// Closing only hides the panel; nothing here stores the date, so the panel can appear
			// again on a later signed-day result.
			integralView.findViewById(R.id.integral_btnClose)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							getView().findViewById(R.id.field_integral)
									.setVisibility(View.INVISIBLE);
						}
					});

			integralView.findViewById(R.id.btnGetIntegral)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The progress view stays up until refresh handles INTEGRAL_SEND,
							// which hides it whatever the result.
							MyUIHelper
									.showProgressView(
											getActivity(),
											"领取中...",
											getResources().getColor(
													android.R.color.white));
							getIntegral();
						}
					});
		}
	}
}
