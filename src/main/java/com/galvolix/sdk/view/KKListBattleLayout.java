/*
 * Lists two-player games in a pull-to-refresh grid and launches the match screen for a tapped
 * game, downloading and unpacking its package first when no local copy exists. The constructor
 * that takes a manager registers for game-list updates and schedules an automatic refresh one
 * second later. Each refresh arms a timeout that hides the spinner; arriving data also hides it,
 * but no sooner than one second after the refresh began. A single clickPosition works as a lock: a
 * tap sets it, a download keeps it held, and it clears 500 ms after the activity starts or when
 * the download fails.
 */
package com.galvolix.sdk.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.galvolix.sdk.GalvoLix;
import com.galvolix.sdk.GalvoLixManager;
import com.galvolix.sdk.activity.MatchBattleActivity;
import com.galvolix.sdk.utils.DownloadUtils;
import com.galvolix.sdk.utils.UIUtils;
import com.galvolix.sdk.utils.ZipUtils;
import com.galvolix.sdk.view.adapter.GalvoLixListAdapter;

import java.io.File;
import java.util.List;

public class KKListBattleLayout extends KKBaseFrameLayout implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener,
		GalvoLixManager.OnKKDoubleGamesDataChangedListener,AdapterView.OnItemClickListener,DownloadUtils.OnDownloadListener{
	private SwipeRefreshLayout mListSwipeRefreshLayout;
	private GridView mGameListGridView;
	private GalvoLixManager mGameManager;
	private GalvoLixListAdapter mGameListAdapter;
	private Handler mH=new Handler();
	private long mStartRefreshTime=0L;
	/**
	 * Fallback: if no list arrives within ten seconds of a refresh, the spinner is stopped anyway.
	 */
	private static final long REFRESH_TIMEOUT=10*1000L;
	
	public KKListBattleLayout(Context context) {
		// Skips init and listener registration, so with this constructor the grid, adapter and
		// refresh never exist.
		super(context);
	}
	
	public KKListBattleLayout(Context context, GalvoLixManager gameManager) {
		super(context);
		mGameManager=gameManager;
		mGameManager.setOnKKDoubleGamesDataChangedListener(this);
		init();
	}
	
	private void init(){
		LayoutInflater.from(getContext()).inflate(findLayoutId("kk_game_main_page_battle"), this);
		mListSwipeRefreshLayout=(SwipeRefreshLayout) findViewById("id_kk_game_swipe_battle");
		mListSwipeRefreshLayout.setOnRefreshListener(this);
		
		mGameListGridView=(GridView) findViewById("id_kk_game_grid_battle");
		mGameListGridView.setOnItemClickListener(this);
		mGameListGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mGameListGridView.setOnScrollListener(this);
		
		mGameListAdapter=new GalvoLixListAdapter(getContext());
		mGameListGridView.setAdapter(mGameListAdapter);
		mH.removeCallbacks(mStartRefreshRunnable);
		mH.postDelayed(mStartRefreshRunnable,1000);
	}
	
	private Runnable mStartRefreshRunnable=new Runnable() {
		@Override
		public void run() {
			// onRefresh is invoked directly below, which does not show the spinner by itself, so
			// it is switched on here first.
			mListSwipeRefreshLayout.setRefreshing(true);
			KKListBattleLayout.this.onRefresh();
		}
	};
	
	private Runnable mStopRefreshRunnable=new Runnable() {
		@Override
		public void run() {
			mListSwipeRefreshLayout.setRefreshing(false);
		}
	};

	@Override
	public void onRefresh() {
		if(mGameManager!=null){
			// The start time lets onChangeDoubleGames keep the spinner visible for at least a
			// second.
			mStartRefreshTime=System.currentTimeMillis();
			mGameManager.refreshGameList();
			mH.removeCallbacks(mStopRefreshRunnable);
			mH.postDelayed(mStopRefreshRunnable, REFRESH_TIMEOUT);
		}
	}

	@Override
	public void onChangeDoubleGames(List<GalvoLix> games) {
		if(mGameListAdapter!=null){
			mGameListAdapter.setGameListDatas(games);
		}
		long ctime=System.currentTimeMillis();
		// Data arriving 300 ms after the start posts the stop 700 ms later, while data arriving 2
		// s after stops it on the next loop pass. Before any refresh the start time is 0, so the
		// stop is immediate.
		if(Math.abs(ctime-mStartRefreshTime)<1000){
			mH.removeCallbacks(mStopRefreshRunnable);
			mH.postDelayed(mStopRefreshRunnable, 1000-Math.abs(ctime-mStartRefreshTime));
		}else{
			mH.removeCallbacks(mStopRefreshRunnable);
			mH.post(mStopRefreshRunnable);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Pull-to-refresh is enabled only when the first item is showing and not scrolled above
		// the top padding, so a downward drag elsewhere scrolls the grid; an empty grid leaves it
		// disabled.
		if(mGameListGridView.getChildCount() > 0
				&& mGameListGridView.getFirstVisiblePosition() == 0
				&& mGameListGridView.getChildAt(0).getTop() >= mGameListGridView.getPaddingTop()){
			mListSwipeRefreshLayout.setEnabled(true);
		}else{
			mListSwipeRefreshLayout.setEnabled(false);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}
	
	/**
	 * -1 means no tap is in progress; any other value is the position being launched or
	 * downloaded, and it blocks further taps.
	 */
	private int clickPosition=-1;
	private GalvoLixInstallLoadView mClickItemInstallLoadView;
	private GalvoLix mClickItemGame;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try{
			// A true result from checkItem consumes the tap; an exception from it is swallowed and
			// the tap is handled as usual.
			if(checkItem(view)){
				return;
			}
		}catch(Exception e){
		}
		if(clickPosition==-1){
			clickPosition=position;
			mClickItemInstallLoadView=(GalvoLixInstallLoadView) view.findViewById(UIUtils.getViewId(getContext(), "id_kk_game_load_view"));
			// The item view's tag must hold its GalvoLix, or this cast fails.
			mClickItemGame=(GalvoLix) view.getTag();
			boolean hasLocal=hasLocalVersion(mClickItemGame);
			// Downloads only when an upgrade package is named and its unpacked index.html is
			// absent; otherwise the game launches at once. During a download the lock stays held
			// until success or failure.
			if(mClickItemGame.hasUpgrade()&&!hasLocal){
				DownloadUtils.getInstance().download(mClickItemGame.getUpgrade(),UIUtils.getGameCachePath(getContext()), this);
			}else{
				openBattleView();
			}
		}
		
	}
	
	private void openBattleView(){
		Intent intent=new Intent(getContext(),MatchBattleActivity.class);
		// The new-task flag lets startActivity work from a context that may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("openMode",GalvoLix.TYPE_DOUBLE);
		intent.putExtra("position", clickPosition);
		getContext().startActivity(intent);
		mH.removeCallbacks(mResetClickRunnable);
		// The lock clears only after this delay, so a quick second tap cannot launch twice.
		mH.postDelayed(mResetClickRunnable, 500);
	}
	
	private boolean hasLocalVersion(GalvoLix game){
		boolean exists=false;
		if(game.hasUpgrade()){
			String upgrade=game.getUpgrade();
			// Version is the upgrade URL's last path segment without its extension, e.g.
			// "games/v12.zip" gives "v12", and the check looks for <local game
			// path>/<name>/v12/index.html. That segment must contain a dot, or substring throws.
			String version=upgrade.substring(upgrade.lastIndexOf("/")+1,upgrade.lastIndexOf("."));
			File file=new File(UIUtils.getLocalGamePath(getContext())+"/"+game.getName()+"/"+version+"/index.html");
			exists=file.exists();
		}
		return exists;
	}
	
	private Runnable mResetClickRunnable=new Runnable() {
		@Override
		public void run() {
			clickPosition=-1;
		}
	};
	
	@Override
	public void onDownloadSuccess(String path) {
		// Unpacks into the same name/version folder that hasLocalVersion checks, so the next tap
		// finds the local copy.
		String version=path.substring(path.lastIndexOf("/")+1,path.lastIndexOf("."));
		String outPath=UIUtils.getLocalGamePath(getContext())+"/"+mClickItemGame.getName()+"/"+version;
		File outFile=new File(outPath);
		if(!outFile.exists()){
			outFile.mkdirs();
		}
		try{
			// An unzip failure is only logged, and the match screen still opens.
			ZipUtils.UnZipFolder(path, outPath);
		}catch(Exception e){
			e.printStackTrace();
		}
		openBattleView();
	}

	@Override
	public void onDownloading(int progress) {
		if(mClickItemInstallLoadView!=null){
			mClickItemInstallLoadView.setProgress(progress);
		}
	}
	
	@Override
	public void onDownloadFailed() {
		// Releasing the lock lets the user tap again; no delayed reset is needed here.
		clickPosition=-1;
	}
}
