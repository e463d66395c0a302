/*
 * Shows the now-playing screen: the station and song text typed out by Typewriter objects, station
 * and song artwork, the play/pause and favorite buttons, an animated equalizer that reflects the
 * streaming state, an optional drawer of song buttons and an optional ad banner. onResume
 * registers the fragment with the streaming service, favorites list, user station changes, sleep
 * timer and playlist manager, and onPause removes those registrations. Most callbacks are not
 * applied directly: they are posted to the view or run via runOnUiThread, and each one first
 * checks getActivity() so that nothing runs after the fragment has detached. Artwork is fetched
 * only after the first pre-draw following each resume, because its size comes from measured view
 * widths. Every bitmap the fragment holds is released through BitmapFetcher.recycle when it is
 * replaced, goes stale, or the fragment is destroyed.
 */
package com.bralevio.wls_64746703.rc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMAdView.MMAdListener;
import com.millennialmedia.android.MMAdViewSDK;
import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.FavoritesList.FavoritesListListener;
import com.bralevio.rc.core.data.PlaylistItem;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.data.db.DatabaseHandler;
import com.bralevio.rc.core.data.db.ImagesHandler;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.global.User.StationChangedListener;
import com.bralevio.rc.core.server.ItemImage;
import com.bralevio.rc.core.streaming.Streamer.UiState;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.streaming.StreamingServiceListener;
import com.bralevio.rc.core.ui.BitmapFetcher;
import com.bralevio.rc.core.ui.BitmapFetcher.PlaylistItemImageListener;
import com.bralevio.rc.core.ui.BitmapFetcher.StationImageListener;
import com.bralevio.rc.core.ui.ItemBitmap;
import com.bralevio.rc.core.utils.AutoSleepManager.SleepTimerListener;
import com.bralevio.rc.core.utils.PlaylistManager;
import com.bralevio.rc.core.utils.PlaylistManager.PlayListChangedListener;
import com.bralevio.wls_64746703.rc.NavigationBar.NavOption;
import com.bralevio.wls_64746703.rc.Pane.PaneListener;
import com.bralevio.wls_64746703.rc.utils.AdBannerGbaView;
import com.bralevio.wls_64746703.rc.utils.NobexUtils;
import com.bralevio.wls_64746703.rc.utils.SpritesAnimator;
import com.bralevio.wls_64746703.rc.utils.Typewriter;
import com.sec.android.ad.AdHubView;
import com.sec.android.ad.info.AdSize;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * One instance acts as the listener for every source registered in onResume; the pane callbacks
 * onPaneShowing and onPaneHiding are the ones that set the playlist mode.
 */
public class PlayerPane extends Fragment implements OnClickListener, FavoritesListListener, StreamingServiceListener, 
OnPreDrawListener, PlaylistItemImageListener, StationImageListener, PlayListChangedListener, StationChangedListener, SleepTimerListener,
PaneListener, Typewriter.Listener, AdBannerGbaView.Listener, MMAdListener
{
	/**
	 * toggleMode only asks modeListener for the opposite of this value; the field itself changes
	 * through setPlaylistMode, which also stores it in User.
	 */
	private boolean _playlistMode;	
	/**
	 * True when the host is NowPlayingActivity. This selects the phone paths: a separate
	 * background song view, hiding the station view, and the mode-button availability rules.
	 */
	private boolean _phoneActivity = false;
	/**
	 * Set by the first onPreDraw after a resume and cleared in onPause. While it is false,
	 * fetchStationImage and fetchCurrentSongImage do nothing, because view widths are not measured
	 * yet.
	 */
	private boolean _drawn = false;	
	
	/**
	 * Receives the request to switch to the OPTIONS navigation entry when the sleep timer
	 * indicator is tapped.
	 */
	public PaneListener listener;
	/**
	 * Receives the mode switch requests and is told once every typewriter has finished.
	 */
	public ModeListener modeListener;
	
	private Typewriter _stationName;
	private Typewriter _stationDetails;
	private Typewriter _songName;
	private Typewriter _songDetails;
	
	private ImageButton _favButton, _playPauseButton, _modeButton;
	private ImageView _largePlayButton;	
	private ImageView _songButtonsCollapseButton;
	
	/**
	 * Height divided by width of the song view, measured in onPreDraw on phone layouts only. It
	 * feeds both the phone fetch and the phone cache key, and stays 0 until the first pre-draw.
	 */
	private float _songImageHwRatio;
	
	private ImageView _sleepTimerIndicator;
	
	private Station _currentStation;
	private PlaylistItem _currentSong;
	private PlaylistItemButtonsManager _songButtonsManager;
	
	private SpritesAnimator _stateAnimation;
		
	private ImageView _stationImage;
	private ImageView _songImage;	

	private Bitmap _stationBitmap;
	/**
	 * Keeps the stretchable flag next to the bitmap; UpdateStationImage and UpdateSongImage use
	 * that flag to choose which view shows the song art.
	 */
	private ItemBitmap _songBitmap;
	
	private SlidingDrawer _songButtonsDrawer;
	/**
	 * Static, so the user's choice of open or closed survives fragment recreation and is shared by
	 * every instance; onResume restores it.
	 */
	private static boolean _songButtonsDrawerOpen = false;
	
	private SlidingDrawer _songDetailsDrawer;
	
	/**
	 * 43 frames, indexed 0 to 42; the playing, paused and buffering constants below are indices
	 * into this array.
	 */
	private static final int[] EQ_SEQUENCE = {
		R.drawable.player_eq0001, 
		R.drawable.player_eq0002, 
		R.drawable.player_eq0003,
		R.drawable.player_eq0004,
		R.drawable.player_eq0005,
		R.drawable.player_eq0006,	
		R.drawable.player_eq0007,
		R.drawable.player_eq0008,
		R.drawable.player_eq0009,
		R.drawable.player_eq0010,
		R.drawable.player_eq0011,
		R.drawable.player_eq0012,
		R.drawable.player_eq0013,
		R.drawable.player_eq0014,	
		R.drawable.player_eq0015,
		R.drawable.player_eq0016,
		R.drawable.player_eq0017,
		R.drawable.player_eq0018,
		R.drawable.player_eq0019,
		R.drawable.player_eq0020,
		R.drawable.player_eq0021,	
		R.drawable.player_eq0022,
		R.drawable.player_eq0023,
		R.drawable.player_eq0024,
		R.drawable.player_eq0025,
		R.drawable.player_eq0026,
		R.drawable.player_eq0027,	
		R.drawable.player_eq0028,
		R.drawable.player_eq0029,
		R.drawable.player_eq0030,
		R.drawable.player_eq0031,
		R.drawable.player_eq0032,
		R.drawable.player_eq0033,
		R.drawable.player_eq0034,
		R.drawable.player_eq0035,
		R.drawable.player_eq0036,	
		R.drawable.player_eq0037,
		R.drawable.player_eq0038,
		R.drawable.player_eq0039,
		R.drawable.player_eq0040,
		R.drawable.player_eq0041,
		R.drawable.player_eq0042,	
		R.drawable.player_eq0043};	
	
	/**
	 * The playing animation loops over frames 0 to 30.
	 */
	private static final int PLAYING_FRAME_FIRST = 0;	
	private static final int PLAYING_FRAME_LAST = 30;	
	/**
	 * The paused frame is also the first buffering frame, so buffering progress starts from the
	 * still image.
	 */
	private static final int PAUSED_FRAME = 31;	
	private static final int BUFFERING_FRAME_FIRST = 31;	
	/**
	 * 42 is the last index of EQ_SEQUENCE.
	 */
	private static final int BUFFERING_FRAME_LAST = 42;		
	/**
	 * Alpha applied to the station image on non-phone layouts while stopped; updateDisplay sets it
	 * back to 255 otherwise.
	 */
	private static final int IMAGE_PAUSED_ALPHA = 136;

	/**
	 * The order of this array is the order in which prepareButtonCols fills the columns.
	 */
	private static final int[] SONG_BUTTON_RESOURCES = new int[] {
		R.id.playlist_item_button_fb,
		R.id.playlist_item_button_twitter,
		R.id.playlist_item_button_info,
		R.id.playlist_item_button_video,
		R.id.playlist_item_button_get_it
	};
	
	/**
	 * Implemented by the host to perform the actual mode switch and to learn when the typed text
	 * has settled.
	 */
	public interface ModeListener
	{
		void onChangePlaylistMode(boolean playlistMode);
		void onFinishedTyping();
	}	
	
    /**
     * Wires up the views that every layout has. Optional views (sleep indicator, mode button, both
     * drawers, ads layout) are set up only when the inflated layout contains them, and later code
     * checks the matching fields for null.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	_phoneActivity = getActivity() instanceof NowPlayingActivity;
    	    	
    	final View ret = inflater.inflate(R.layout.player, container, false);
    	Localization.localize(ret); 
    	_stationName = new Typewriter((TextView) ret.findViewById(R.id.station_name));
    	_stationDetails = new Typewriter((TextView) ret.findViewById(R.id.station_details));
    	
    	_stationName.listener = this;
    	_stationDetails.listener = this;
    	
    	_playPauseButton = (ImageButton)ret.findViewById(R.id.player_button_play_pause);    	
    	_playPauseButton.setOnClickListener(this);
    	
    	_favButton = (ImageButton)ret.findViewById(R.id.player_button_fav);
    	// With favorites disabled the button is hidden and the field set to null;
    	// updateFavoriteButton skips its work when the field is null.
    	if (AppletApplication.getInstance().getAppletCustomization().isFavoritesEnabled())
    	{
    		_favButton.setOnClickListener(this);
    	}
    	else
    	{
    		_favButton.setVisibility(View.GONE);
    		_favButton = null;
    	}
    	
    	_stationImage = (ImageView)ret.findViewById(R.id.player_station_image);
    	_songImage = (ImageView)ret.findViewById(R.id.player_bg_image);
    	
    	// Layouts without a separate station view use a single main image, so both fields point at
    	// one view and a write through either one replaces the same picture.
    	if ( _stationImage == null )
    	{
    		_stationImage = (ImageView)ret.findViewById(R.id.player_main_image);
    		_songImage = _stationImage;
    	}
    	
    	if (!_phoneActivity)
    	{
    		_stationImage.setAlpha(IMAGE_PAUSED_ALPHA);    		
    	}
    	
        _largePlayButton = (ImageView)ret.findViewById(R.id.player_main_image_play_button);
        _largePlayButton.setOnClickListener(this);
        
        _stateAnimation = (SpritesAnimator)ret.findViewById(R.id.player_animation);   
        
        _sleepTimerIndicator = (ImageView)ret.findViewById(R.id.player_sleep_timer_indication);
        // Tapping the indicator asks the listener to open the OPTIONS entry, with no source pane.
        if (_sleepTimerIndicator != null)
        	_sleepTimerIndicator.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onPaneSwitchRequest(null, NavOption.OPTIONS);
				}
			});
        updateSleepTimerIndication();        
        
        _modeButton = (ImageButton) ret.findViewById(R.id.player_button_mode);
        if (_modeButton != null)
        {
	        _modeButton.setOnClickListener(this);
	        updateModeButton();
        }
        
        // The song typewriters are created only together with this drawer; onTypewriterEnd treats
        // a null _songName as "no song text to wait for".
        _songDetailsDrawer = (SlidingDrawer)ret.findViewById(R.id.song_details_drawer);
        if (_songDetailsDrawer != null)
        {
        	_songDetailsDrawer.close();
            _songName = new Typewriter((TextView) ret.findViewById(R.id.song_name));
            _songDetails = new Typewriter((TextView) ret.findViewById(R.id.song_details));            
            _songName.listener = this;
        	_songDetails.listener = this;
            ret.findViewById(R.id.song_details_content).setOnClickListener(new OnClickListener() {					
                @Override
                public void onClick(View v) 
                {
                	// Matches the availability set by updatePlaylistDrawerAvailability: a disabled
                	// or hidden mode button also blocks switching from the song details.
                	if (_modeButton.isEnabled() && _modeButton.getVisibility() == View.VISIBLE)
                    {
                		toggleMode();
                    }
                }
            });
        }
    	
        // A failure here is only logged; the fragment keeps working with the animation in whatever
        // state it reached.
        try
        {
	        _stateAnimation.setFrameRate(12);
	        _stateAnimation.setBitmaps(EQ_SEQUENCE);
	        // Starts on the still paused frame; onResume then calls updateDisplay, which picks the
	        // frame for the real state.
	        _stateAnimation.gotoAndStop(PAUSED_FRAME);      
        }
        catch (Exception e)
        {
        	Logger.logE("Animation failed.", e);        			
        }
        
        // The manager and collapse button exist only with this drawer, and toggleSongButtonsDrawer
        // relies on both.
        _songButtonsDrawer = (SlidingDrawer) ret.findViewById(R.id.player_item_buttons_drawer);
        if (_songButtonsDrawer != null)
        {
	        _songButtonsDrawer.close();
	        _songButtonsManager = new PlaylistItemButtonsManager((ViewGroup)ret.findViewById(R.id.song_buttons_container), this);
	        _songButtonsCollapseButton = (ImageView) ret.findViewById(R.id.player_button_collapse);
	        ret.findViewById(R.id.player_button_collapse_hit_area).setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					toggleSongButtonsDrawer();
				}
			});
        }
        
        initAds(ret);
	        
        return ret;
    }
    
    private AdHubView _adhubView;
    private AdBannerGbaView _serverAd;

	private AdView _googleAdView;    
    private MMAdView _millennialAdView;    
    
    
    /**
     * Runs only when the user's banner status is 1 and the layout has player_ads_layout. The
     * SAMSUNG, GOOGLE and MILLENNIAL cases are used only when their user id is non-empty.
     * Otherwise, and also for ADMARVEL and unknown types, adInited stays false and the
     * AdBannerGbaView fallback is added.
     */
    private void initAds(View view) 
    {
        if (User.getInstance().getBannerAdsStatus() == 1) 
        {
        	LinearLayout layout = (LinearLayout) view.findViewById(R.id.player_ads_layout);
        	boolean adInited = false;
        	
        	if (layout != null) 
        	{
        		Logger.logD("PlayerPane: adType: " + AppletApplication.getInstance().getAppletCustomization().adType);
        		
        		switch(AppletApplication.getInstance().getAppletCustomization().adType)
        		{
        		case SAMSUNG:        			
        			if (!TextUtils.isEmpty(User.getInstance().getBannerAdsSamsungBannerInvID())) 
        			{
        				Logger.logV("PlayerPane: Using Samsung ads.");
        				
        				// The AdHubView is added at full width, then initialized with the user's
        				// inventory id and started right away.
        				_adhubView = new AdHubView(getActivity());
        				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);
        				layout.addView(_adhubView, params);
        				_adhubView.init(getActivity(), User.getInstance().getBannerAdsSamsungBannerInvID(), AdSize.BANNER);
        				_adhubView.startAd();
        				
           				adInited = true;
        			}
        			break;

        		case GOOGLE:
        			if (!TextUtils.isEmpty(User.getInstance().getBannerAdsGoogleBannerUnitId())) 
        			{
        				Logger.logV("Using Google ads.");
        				
        				// A smart-banner AdView is loaded at once with a default request;
        				// onResume, onPause and onDestroy then resume, pause and destroy it.
        				_googleAdView = new AdView(getActivity());
        				_googleAdView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
        				_googleAdView.setAdUnitId(User.getInstance().getBannerAdsGoogleBannerUnitId());
        				
        				layout.addView(_googleAdView);

           				AdRequest adRequest = new AdRequest.Builder().build();
           				_googleAdView.loadAd(adRequest);
        				
        				adInited = true;
        			}
        			break;        			
        			
        		case MILLENNIAL:
        			if (!TextUtils.isEmpty(User.getInstance().getBannerAdsMillennialAPID())) 
        			{
        				Logger.logV("Using Millennial ads.");
        				MMAdViewSDK.logLevel = 1;
        				Hashtable<String, String> parametersMap = new Hashtable<String,String>();        				        				        				
        				// The MMAdView is added hidden. MMAdReturned shows it and MMAdFailed hides
        				// it again.
        				_millennialAdView = new MMAdView(getActivity().getApplicationContext(), User.getInstance().getBannerAdsMillennialAPID(), "MMBannerAdBottom", 30, parametersMap);
        				_millennialAdView.setId(1897808289);
        				_millennialAdView.setListener(this);        				
        				
        				_millennialAdView.setVisibility(View.GONE);
        				
        				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
        				layout.addView(_millennialAdView, params);
        				
        				adInited = true;
        			}
        			break;        			
        			
        		case ADMARVEL:
        	        break;
        		default:
        			Logger.logW("Unknown ad type, ignoring: " + AppletApplication.getInstance().getAppletCustomization().adType);
        			break;
        		}        		
        		
        		if (!adInited)
        		{
       				Logger.logV("Using GBA ads.");
       				
        	        _serverAd = new AdBannerGbaView(getActivity());
        	        
        	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        	                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);

        	        layout.addView(_serverAd, params);	        
        	        _serverAd.init();
        	        _serverAd.listener = this;
        	        onAdUpdate(_serverAd); // lay out the song buttons around the new ad
        		}
        	}
        }
    }    
    
    
    /**
     * Nothing happens without a modeListener. The request carries the inverted flag, and
     * _playlistMode changes only when the host's reaction reaches setPlaylistMode.
     */
    private void toggleMode()
    {
    	if (modeListener != null)
    	{
    		modeListener.onChangePlaylistMode(!_playlistMode);
    	}
    }
    
    /**
     * Keeps the field, the value stored in User and the mode button icon in step.
     */
    private void setPlaylistMode(boolean playlistMode)
    {
    	_playlistMode  = playlistMode;
    	
    	User.getInstance().setPlaylistMode(_playlistMode);
    	updateModeButton();
    }
    
    /**
     * Reloads the mode stored in User, for example after a resume.
     */
    private void updatePlaylistMode()
    {
    	setPlaylistMode(User.getInstance().isPlaylistMode());
    }
    
    /**
     * Shows the player icon while in playlist mode and the playlist icon otherwise.
     */
    private void updateModeButton()
    {
    	if (_modeButton != null)
    		_modeButton.setImageResource(_playlistMode ? R.drawable.player_button_player : R.drawable.player_button_playlist);    	
    }
	
	/**
	 * Playlist mode tracks the pane: showing the pane turns it on and hiding the pane turns it
	 * off.
	 */
	@Override
	public void onPaneShowing(Pane pane) 
	{
		setPlaylistMode(true);
	}

	@Override
	public void onPaneHiding(Pane pane) 
	{
		setPlaylistMode(false);
	}	
	
    /**
     * The station is updated first, so updatePlaylistDrawerAvailability sees the current
     * _currentStation. The listeners are then registered, the display is brought up to date, the
     * song is refreshed with force, and the pre-draw listener is added again so that artwork
     * skipped while _drawn was false is fetched after measurement.
     */
    @Override
	public void onResume()
	{
		super.onResume();

		// animate is false, so an open song details drawer closes without animation. If the
		// station ID is unchanged, the call does nothing.
		updateCurrentStation(User.getInstance().getCurrentStation(), false);
		
		updatePlaylistDrawerAvailability();
		
		StreamingService.getInstance().addListener(this);
		User.getInstance().getFavoritesList().addListener(this);
		User.getInstance().addStationChangedListener(this);
		StreamingService.getInstance().getAutoSleepManager().setSleepTimerListener(this);
		PlaylistManager.getInstance().addChangeListener(this);
		PlaylistManager.getInstance().enableAutoRefresh(true);
		
		updateSleepTimerIndication();
		
		updateDisplay();
		updatePlaylistMode();		
		updateCurrentSong(true);
		
		// onPreDraw removes itself after one call, so it has to be added again on every resume.
		getView().getViewTreeObserver().addOnPreDrawListener(this);		
		
		Localization.localize(getView());		
		
		// updateCurrentSong(true) has just opened the drawer from the saved flag. When the buttons
		// are inactive it stayed closed, and this toggle then only clears the flag.
		if (_songButtonsDrawerOpen && !_songButtonsDrawer.isOpened())
			toggleSongButtonsDrawer();
	
		if (_googleAdView != null)
		{
			_googleAdView.resume();
		}
	}
    
    /**
     * INVISIBLE rather than GONE, so the indicator keeps its space in the layout.
     */
    private void updateSleepTimerIndication ()
    {
    	if (_sleepTimerIndicator !=  null)
    		_sleepTimerIndicator.setVisibility(StreamingService.getInstance().getAutoSleepManager().isSet() ? 
    				View.VISIBLE : View.INVISIBLE);    	
    }
    
    /**
     * The image views are cleared before the bitmaps are recycled, so neither view is left drawing
     * a recycled bitmap.
     */
    @Override
    public void onDestroy()
    {
        _stationImage.setImageResource(0);
        _songImage.setImageResource(0);        
		
		if (_stationBitmap != null)
			BitmapFetcher.recycle("PLAYER", _stationBitmap);
		
		if (_songBitmap != null)
		{
			BitmapFetcher.recycle("PLAYER", _songBitmap.getBitmap());
		}			
		
		_stateAnimation.clearResources();
		
		if (_googleAdView != null)
			_googleAdView.destroy();
		
		_stationName = null;
		_stationDetails = null;
		_playPauseButton = null;
		_favButton = null;
		_largePlayButton = null;
		_stationImage = null;
		_songImage = null;
		_stateAnimation = null;
		_currentSong = null;
		_stationBitmap = null;
		_songBitmap = null;					
    	super.onDestroy();
    }    
	
	/**
	 * Undoes the registrations made in onResume, so no callbacks arrive while paused.
	 */
	@Override
	public void onPause()
	{
		StreamingService.getInstance().removeListener(this);
		PlaylistManager.getInstance().removeChangeListener(this);		
		User.getInstance().getFavoritesList().removeListener(this);
		User.getInstance().removeStationChangedListener(this);
    	StreamingService.getInstance().getAutoSleepManager().removeSleepTimerListener();    	
		getView().getViewTreeObserver().removeOnPreDrawListener(this);		
		
		_stationName.flush();
		_stationDetails.flush();
		
		if (_phoneActivity)
		{
			_songName.flush();
			_songDetails.flush();
		}
		
		_stateAnimation.stop();
		
		if (_songDetailsDrawer != null)
			NobexUtils.stopSlidingDrawerAnimation(_songDetailsDrawer);
		
		// A drawer that is still animating is snapped to open or closed according to isOpened, so
		// it does not stay partly moved across the pause.
		if (_songButtonsDrawer != null && _songButtonsDrawer.isMoving())
		{
			if (_songButtonsDrawer.isOpened())
				_songButtonsDrawer.open();
			else
				_songButtonsDrawer.close();
		}
		
		// Artwork fetches are blocked until the next pre-draw after a resume.
		_drawn = false;
		
		if (_googleAdView != null)
			_googleAdView.pause();
		
		super.onPause();
	}
	
	/**
	 * Applied on the view's message queue with animation. The getActivity() check drops the update
	 * if the fragment has detached before the runnable runs.
	 */
	@Override
	public void onStationChanged(final Station station) 
	{		
		getView().post(new Runnable() { public void run() {
			if (getActivity() != null) 
				updateCurrentStation(station, true);
		}});		
	}
	
	/**
	 * Acts only when the station ID differs or either station is null; for example, current "A"
	 * and new "A" does nothing, while "B" resets the screen. resetSongImage(true) puts the missing
	 * image on the station view before recycleBitmaps releases both bitmaps, and then the new
	 * station image is fetched (only once drawn).
	 */
	private void updateCurrentStation(Station station, boolean animate)
	{
		if (station == null 
		|| _currentStation == null 
		|| !_currentStation.getID().equals(station.getID()))
		{			
			_currentStation = station;
	    	
	    	updateFavoriteButton();
	        
			// With no station, placeholder text is typed.
			_stationName.type(station != null ? station.getFormattedLongName() : "Choose station to start");
			_stationDetails.type(station != null ? station.getLongDetails() : " ");
	        
			resetSongImage(true);
	        
			if (_songDetailsDrawer != null && _songDetailsDrawer.isOpened())
			{
				if (animate)
					_songDetailsDrawer .animateClose();
				else
					_songDetailsDrawer.close();
			}
			
			if (_phoneActivity)
				updatePlaylistDrawerAvailability();
					
			recycleBitmaps();
			fetchStationImage();
		}
	}
	
	/**
	 * Phone layouts only. The customization flag hides the mode button entirely. Without a
	 * station, or when the user's current station's show-items value is not 1, the button is
	 * disabled, and playlist mode, if on, is asked to turn off.
	 */
	private void updatePlaylistDrawerAvailability()
	{
		if (_phoneActivity)
		{
	        if (AppletApplication.getInstance().getAppletCustomization().hidePlayerModeButton)
	        {
	            _modeButton.setVisibility(View.GONE);			    		
	        }
	        else if (_currentStation == null
	        || User.getInstance().getCurrentStation() == null
	        || User.getInstance().getCurrentStation().getShowItems() != 1)
	        {					//show playlist flag
	            _modeButton.setEnabled(false);			
	        	if (_playlistMode)
	        		toggleMode();
	        }
	        else
	        {
	            _modeButton.setEnabled(true);			    		
	        }			
		}		
	}
	
	/**
	 * On phones the background view gets the default body image. The station view shows the
	 * station bitmap unless forceMissing is set or no bitmap exists. The view is made visible
	 * again, undoing hideStationImage. If an OutOfMemoryError occurs, it is logged and the station
	 * view is left empty.
	 */
	private void resetSongImage(boolean forceMissing)
	{
		try
		{			
			if (_phoneActivity)
			{
				_songImage.setImageResource(R.drawable.player_body_bg);	
			}			
			
			if (forceMissing)
				_stationImage.setImageResource(R.drawable.player_main_image_missing);	
			else if (_stationBitmap == null)
				_stationImage.setImageResource(R.drawable.player_main_image_missing);	
			else					
				_stationImage.setImageBitmap(_stationBitmap);
			_stationImage.setVisibility(View.VISIBLE);
		}
		catch(OutOfMemoryError e)
		{
			Logger.logW("Failed resetSongImage(" + forceMissing + ").", e);
			
    		_stationImage.setImageResource(0);	
		}
	}
	
	/**
	 * On non-phone layouts the station view stays visible; hideStationImage and showStationImage
	 * do nothing there.
	 */
	private void hideStationImage()
	{		
		if (_phoneActivity)
		{
			_stationImage.setVisibility(View.INVISIBLE);
		}			
	}
	
	private void showStationImage()
	{		
		if (_phoneActivity)
		{
			_stationImage.setVisibility(View.VISIBLE);
		}			
	}
	
	/**
	 * Both fields are set to null after recycling, so later null checks treat the art as not
	 * loaded.
	 */
	private void recycleBitmaps()
	{
		if (_songBitmap != null)
		{
			BitmapFetcher.recycle("PLAYER", _songBitmap.getBitmap());
			_songBitmap = null;
		}			
		
		if (_stationBitmap != null)
		{
			BitmapFetcher.recycle("PLAYER", _stationBitmap);
			_stationBitmap = null;
		}			
	}
	
	/**
	 * First tries the in-memory image cached under the station ID plus the frame key, decoding it
	 * on this thread. A successful decode goes straight to onStationBitmapReady. Otherwise an
	 * asynchronous fetch is started, and its result arrives through the same callback.
	 */
	private void fetchStationImage() 
	{
        if (_drawn && _currentStation != null) 
        {
            ItemImage itemImage = DatabaseHandler.getImagesHandler().getItemImageFromMemory(
                    ImagesHandler.getStationImageName(_currentStation.getID(),
                            BitmapFetcher.getImageKeyFromFrame(R.drawable.player_main_image_frame)));

            if (itemImage != null) 
            {
                Bitmap bitmap = BitmapFetcher.decodeFrom(itemImage.getBytes(), null);
                
                if (bitmap != null)
                {
                	onStationBitmapReady(_currentStation, new ItemBitmap(bitmap, false));
                	return;
                }
            }

            BitmapFetcher.getInstance().fetchStationImage(getActivity(),
                    _currentStation,
                    getMaxStationBitmapWidth(),                    
                    R.drawable.player_main_image_frame,
                    R.integer.player_main_mask_roundpx,
                    R.integer.player_main_mask_size,
                    this); // listener
        }
    }	
	
	/**
	 * On phones the song art spans the whole player body; other layouts reuse the capped station
	 * width.
	 */
	private int getMaxSongBitmapWidth()
	{		
		return _phoneActivity ? getView().findViewById(R.id.player_body).getWidth() : getMaxStationBitmapWidth();		
	}
	
	/**
	 * Capped at 300 px: a body 720 px wide gives 300, and one 250 px wide gives 250. Widths are 0
	 * before layout, which is why callers wait for _drawn.
	 */
	private int getMaxStationBitmapWidth()
	{		
		return Math.min((_phoneActivity ?  getView().findViewById(R.id.player_body) : getView()).getWidth(), 300); 
	}

	/**
	 * Not forced, so updateCurrentSong does nothing if the song's AuxID is unchanged.
	 */
	@Override
	public void onPlaylistChanged()
	{		
		getView().post(new Runnable() { public void run() {
			if (getActivity() != null)
				updateCurrentSong(false);			
		}});
	}
	
	/**
	 * A null song, no current song, a different AuxID or force all cause a refresh. The views go
	 * back to the station picture before the old song bitmap is recycled. Then the drawers are
	 * updated and new art is requested.
	 */
	private void updateCurrentSong(boolean force)
	{
		PlaylistItem song = findFirstSongInPlaylist();
		
		if (force || _currentSong == null
		|| song == null
		|| _currentSong.getAuxID() != song.getAuxID())
		{			
			_currentSong = song;
			
	    	resetSongImage(false);
	    	
			if (_songBitmap != null)
			{
				BitmapFetcher.recycle("PLAYER", _songBitmap.getBitmap());
				_songBitmap = null;
			}			
			
			updateSongButtonsDrawer(force);
	    	updateSongDetailsDrawer();
			fetchCurrentSongImage();
		}
	}	
	
	/**
	 * Inactive buttons close the drawer. When forced, the drawer opens if the saved flag says open
	 * and closes otherwise. When not forced and active, the drawer is left as the user set it. The
	 * collapse button always reflects the saved flag.
	 */
	private void updateSongButtonsDrawer(boolean force)
	{
		if (_songButtonsDrawer != null)
		{			
			boolean active = updateSongButtons();
			
			if (!active)
			{
				_songButtonsDrawer.close();
			}
			else if (_songButtonsDrawerOpen && force)
			{
				_songButtonsDrawer.open();
			}
			else if (force)
			{
				_songButtonsDrawer.close();
			}
			updateSongButtonsCollapseButton(active, _songButtonsDrawerOpen);
		}					
	}		
	
	/**
	 * Flips the saved flag and animates only when the drawer's state differs from it. With no
	 * active buttons the drawer is closed and the flag cleared instead.
	 */
	private void toggleSongButtonsDrawer()
	{
		boolean active = _songButtonsManager.isActive();
		
		if (!active)
		{
			_songButtonsDrawer.close();
			_songButtonsDrawerOpen = false;			
		}
		else
		{	
			_songButtonsDrawerOpen  = !_songButtonsDrawerOpen ;
									
			if (_songButtonsDrawerOpen  && !_songButtonsDrawer.isOpened())
				_songButtonsDrawer.animateOpen();
			else if (!_songButtonsDrawerOpen  && _songButtonsDrawer.isOpened())
				_songButtonsDrawer.animateClose();				
			
			updateSongButtonsCollapseButton(active, _songButtonsDrawerOpen);
		}
	}	
	
	/**
	 * setItem reports whether the item has any usable buttons; the layout is rebuilt afterwards so
	 * it uses the visibilities as they are after setItem.
	 */
	private boolean updateSongButtons()
	{
		boolean active = _songButtonsManager.setItem(_currentSong);
		reorderSongButtons();
		return active;
	}
	
	/**
	 * The collapse button is hidden, not removed, while no buttons apply, so the layout keeps its
	 * space.
	 */
	private void updateSongButtonsCollapseButton(boolean active, boolean openDrawer)
	{
		_songButtonsCollapseButton.setImageResource(openDrawer ? R.drawable.playlist_button_close : R.drawable.playlist_button_open);
		_songButtonsCollapseButton.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Returns the last element of the array (index 2 of three items), or null when the array is
	 * null or empty.
	 */
	private PlaylistItem findFirstSongInPlaylist()
	{
		PlaylistItem[] playlistItems = PlaylistManager.getInstance().getPlaylistItems();
		
		return (playlistItems == null || playlistItems.length == 0) ? null : playlistItems[playlistItems.length - 1]; 
	}		
	
	/**
	 * If both trimmed strings are empty, an open drawer is closed. Otherwise an empty line is set
	 * to GONE, both lines are typed out, and a closed drawer is opened.
	 */
	private void updateSongDetailsDrawer()
	{
		if (_songDetailsDrawer != null)
		{
	        String name = _currentSong == null ? "" : _currentSong.getTitle().trim();
	        String details = _currentSong == null ? "" : _currentSong.getSubtitle().trim();
	
	        if (name.length() == 0 && details.length() == 0 )
	        {
	        	if (_songDetailsDrawer.isOpened())
	                _songDetailsDrawer .animateClose();
	        }
	        else
	        {
	            _songName.getTextView().setVisibility(name.length() == 0 ? View.GONE : View.VISIBLE);
	            _songDetails.getTextView().setVisibility(details.length() == 0 ? View.GONE : View.VISIBLE);
	            
	            _songName.type(name);
	            _songDetails.type(details);
	            
	            if (!_songDetailsDrawer.isOpened())
	            	_songDetailsDrawer .animateOpen();
	        }
		}						
	}	
	
	/**
	 * Cached art is applied through the same ready callback as fetched art. Phones use the
	 * stretch-detecting fetch with the measured ratio; other layouts use a framed fetch.
	 */
	private void fetchCurrentSongImage()
	{
		if (_drawn 
		&& _currentSong != null)
		{					
			ItemBitmap existingBitmap = fetchExistingSongBitmap();
			if (existingBitmap != null)
			{
				onPlaylistItemBitmapReady(_currentSong, existingBitmap);
			}
			else
			{
				if (_phoneActivity)
				{
					BitmapFetcher.getInstance().fetchPlaylistImageWithUnknownStretch(getActivity(),
	                        _currentSong,
	                        _songImageHwRatio,
	                        this, // listener
	                        getMaxSongBitmapWidth(),
	                        _songImageHwRatio,
	                        getMaxStationBitmapWidth(),
	                        R.drawable.player_main_image_frame,
	                        R.integer.player_main_mask_roundpx,
	                        R.integer.player_main_mask_size);					
				}
				else
				{
					BitmapFetcher.getInstance().fetchPlaylistImage(getActivity(),
	                        _currentSong,	                        
	                        getMaxSongBitmapWidth(),
	                        R.drawable.player_main_image_frame,
	                        R.integer.player_main_mask_roundpx,
	                        R.integer.player_main_mask_size,
	                        this); // listener
				}				
			}
		}		
	}
	
	/**
	 * The cache key depends on the layout: phones use the width and ratio, others use the frame
	 * drawable. The ItemBitmap keeps the stretchable flag stored with the image.
	 */
	private ItemBitmap fetchExistingSongBitmap() 
	{
		ItemBitmap ret = null;
		
		ItemImage itemImage;
		
		if (_phoneActivity)
		{
			itemImage = DatabaseHandler.getImagesHandler().getItemImageFromMemory(
					 ImagesHandler.getItemImageName(_currentSong.getType(), _currentSong.getAuxID(), 
							BitmapFetcher.getImageKeyFromWidthAndHwRatio(getMaxSongBitmapWidth(), _songImageHwRatio)));
		}
		else
		{
			itemImage = DatabaseHandler.getImagesHandler().getItemImageFromMemory(
					 ImagesHandler.getItemImageName(_currentSong.getType(), _currentSong.getAuxID(), 
							BitmapFetcher.getImageKeyFromFrame(R.drawable.player_main_image_frame)));							
		}
		 
        if (itemImage != null) 
        {
			ret = new ItemBitmap(BitmapFetcher.decodeFrom(itemImage.getBytes(), null), itemImage.isStretchable());
        }
		
		return ret;
	}
	
	/**
	 * Null results are ignored. Non-null ones are applied on the view's queue, and only while the
	 * fragment is still attached.
	 */
	@Override
	public void onStationBitmapReady(final Station station, final ItemBitmap bitmap) 
	{
		if (bitmap != null)
		{
			getView().post(new Runnable() { public void run() {
				if (getActivity() != null)
					UpdateStationImage(station, bitmap.getBitmap());				
			}});
		}
	}	
	
	/**
	 * A result for a station that is no longer current is recycled at once. Otherwise the new
	 * bitmap replaces the old one, which is recycled after the swap. The station picture is shown
	 * only when no song art is loaded; stretchable song art on a phone hides the station view
	 * instead.
	 */
	private void UpdateStationImage(Station station, Bitmap bitmap)
	{
		if (_currentStation == null || !_currentStation.getID().equals(station.getID()))
		{
			BitmapFetcher.recycle("PLAYER", bitmap);
		}
		else 
		{
			Bitmap toRecycle= _stationBitmap;						
			_stationBitmap = bitmap;
			
			if (_songBitmap == null)
			{
				resetSongImage(false);
			}
			else if (_songBitmap.isStretchable() && _phoneActivity)
			{
				hideStationImage();
			}							
			
			BitmapFetcher.recycle("PLAYER", toRecycle);
		}
	}
	
	/**
	 * Handled like station bitmaps: posted to the view, and applied only while the fragment is
	 * attached.
	 */
	@Override
	public void onPlaylistItemBitmapReady(final PlaylistItem item, final ItemBitmap bitmap)
	{
		if (bitmap != null)
		{
			getView().post(new Runnable() { public void run() {
				if (getActivity() != null)
					UpdateSongImage(item, bitmap);
			}});		
		}
	}
	
	/**
	 * Art for a song that is no longer current is recycled. On phones, non-stretchable art goes
	 * into the framed station view, while stretchable art fills the background view and hides the
	 * station view. On other layouts art goes into the song view. The previous song bitmap is
	 * recycled when replaced.
	 */
	private void UpdateSongImage(PlaylistItem item, ItemBitmap bitmap)
	{
		if (_currentSong == null || _currentSong.getAuxID() != item.getAuxID())
		{
			BitmapFetcher.recycle("PLAYER", bitmap.getBitmap());
		}
		else 
		{				
			if (bitmap != null)
			{
				if (!bitmap.isStretchable() && _phoneActivity)
				{
					showStationImage();
					_stationImage.setImageBitmap(bitmap.getBitmap());
				}
				else
				{
					_songImage.setImageBitmap(bitmap.getBitmap());
					hideStationImage();
				}							
			}//valid bitmap
			else
			{
				resetSongImage(false);
			}
			
			if (_songBitmap != null)
				BitmapFetcher.recycle("PLAYER", _songBitmap.getBitmap());
			_songBitmap = bitmap;					
		}//proper item		
	}
	
	/**
	 * A one-shot listener: it marks the view as drawn, removes itself, retries the artwork fetches
	 * skipped while undrawn, and measures the song view ratio. Returning false cancels this draw
	 * pass.
	 */
	@Override
	public boolean onPreDraw() 
	{
		_drawn = true;
		getView().getViewTreeObserver().removeOnPreDrawListener(this);
			
		if (_currentStation != null && _stationBitmap == null)
		{
			fetchStationImage();			
		}
		
		if (_phoneActivity)
		{
			// For example, a view 400 px high and 800 px wide gives 0.5.
			_songImageHwRatio = (float)_songImage.getHeight() / (float)_songImage.getWidth();
		}
		
		if (_currentSong != null && _songBitmap == null)
		{
			fetchCurrentSongImage();			
		}			
		
		return false;
	}		
	
	@Override
	public void onClick(View view)
	{
		// Both the small button and the large play overlay toggle playback.
		if (view.getId() == R.id.player_button_play_pause
		|| view.getId() == R.id.player_main_image_play_button)
		{
			togglePlay();			
		}
		else if (view.getId() == R.id.player_button_fav)
		{
			toggleFavorite();
		}		
		else if (view.getId() == R.id.player_button_mode)
		{
			toggleMode();
		}
	}
	
	/**
	 * Ignored while MyStationsPane is locked or no station is set. The button itself updates
	 * later, through the favorites list callbacks.
	 */
	private void toggleFavorite()
	{
	    if (!MyStationsPane.isLocked() && _currentStation != null)
	    {
	        if (User.getInstance().getFavoritesList().isFavorite(_currentStation))
	        {
	        	User.getInstance().getFavoritesList().removeStation(_currentStation);
	        }
	        else
	        {
	        	User.getInstance().getFavoritesList().addStation(_currentStation);
	        }
	    }
	}
	
	/**
	 * Only STOPPED starts playback; connecting, buffering and playing all pause.
	 */
	private void togglePlay()
	{
		if(StreamingService.getInstance().getUiState() == UiState.STOPPED)
		{
			play();
		}
		else
		{
			pause();
		}
	}	
	
	/**
	 * Uses runOnUiThread and skips the update when the fragment has no activity.
	 */
	public void onFavoritesChange()
    {
		Activity activity = getActivity();
		
		if (activity != null)
			activity.runOnUiThread(new Runnable(){ public void run(){ updateFavoriteButton(); }});
    }
	
	private void play()
	{
		if (_currentStation == null)
			pause();
		
		StreamingService.getInstance().play(_currentStation);
	}	
	
	/**
	 * A fraction of 0 makes connecting and buffering loop the buffering section instead of showing
	 * progress.
	 */
	private void updateDisplay()
	{
		updateDisplay(StreamingService.getInstance().getUiState(), 0);		
	}
	
	/**
	 * Sets the play/pause icon, the large play overlay and the non-phone dimming from whether the
	 * state is stopped, then picks the animation. Playing loops frames 0 to 30. Buffering with
	 * progress shows a still frame matching the progress. Stopped shows the paused frame.
	 */
	private void updateDisplay(UiState uiState, float bufferingFraction)
	{
		boolean isStopped = uiState == UiState.STOPPED;
		
		_playPauseButton.setImageResource(isStopped ? R.drawable.player_button_play : R.drawable.player_button_pause);
		_largePlayButton.setVisibility(isStopped ? View.VISIBLE : View.GONE);
		
		if (!_phoneActivity)
		{
			_stationImage.setAlpha(isStopped ? IMAGE_PAUSED_ALPHA : 255);
		}				
		
		switch(uiState)
		{
		case PLAYING:
			_stateAnimation.stop();
			
			// Errors from playing a section are ignored, leaving the previous frame on screen.
			try
			{
				_stateAnimation.setSectionBounds(PLAYING_FRAME_FIRST, PLAYING_FRAME_LAST);
				_stateAnimation.gotoAndPlay(PLAYING_FRAME_FIRST);
			}
			catch(Exception e)
			{
				
			}
			break;
			
		case CONNECTING:
			_stateAnimation.stop();
			_stateAnimation.gotoAndStop(PAUSED_FRAME);
			// falls through to the buffering display
			
		case BUFFERING:
			if (bufferingFraction > 0)
			{
				// The fraction here is at most 1, so the frame index runs from 31 to 42. For
				// example, a fraction of 0.5 gives frame 37.
				int frame = Math.min(BUFFERING_FRAME_FIRST + (int) (13 * bufferingFraction), BUFFERING_FRAME_LAST);
				_stateAnimation.gotoAndStop(frame);
			}
			else
			{
				try
				{
					_stateAnimation.stop(); 
					_stateAnimation.setSectionBounds(BUFFERING_FRAME_FIRST, BUFFERING_FRAME_LAST);
					_stateAnimation.gotoAndPlay(BUFFERING_FRAME_FIRST); 
				}
				catch(Exception e){}
			}
			break;
			
		case STOPPED:
			_stateAnimation.gotoAndStop(PAUSED_FRAME);		
			break;
			
		default:
			break;
		}			
	}
	
	private void pause()
	{	
		StreamingService.getInstance().pause();
	}	
	

	@Override
	public void onStreamingAlert(String regarding, String alertLevel, String message, long alertTime, String messageShort)
	{		
	}	
		
	@Override
	public void onStatusChanged(final UiState uiState, final int bufferingPercents)
	{
		// Percent values are clamped to 0 to 100 before dividing: 150 gives 1.0, and -5 gives 0,
		// which loops the buffering animation.
		getActivity().runOnUiThread(new Runnable(){ public void run(){ updateDisplay(uiState, Math.max(0, Math.min(bufferingPercents, 100)) / 100f);}});		
	}

	/**
	 * Each favorites callback only schedules a refresh of the button; the station argument is not
	 * needed because the button reads the current station.
	 */
	@Override
	public void onFavoritesListSet()
	{
		postFavoritesButtonUpdate();		
	}

	@Override
	public void onFavoritesListStationAdded(final Station station)
	{
		postFavoritesButtonUpdate();		
	}

	@Override
	public void onFavoritesListStationRemoved(final Station station)
	{
		postFavoritesButtonUpdate();		
	}	
	
	private void postFavoritesButtonUpdate()
	{
		getView().post(new Runnable() { public void run() {
			if (getActivity() != null)
				updateFavoriteButton();
		}});		
	}

	/**
	 * Without a station the button shows the add icon and is disabled.
	 */
	private void updateFavoriteButton()
	{
		if (_favButton != null)
		{
		    if (_currentStation != null)
		    {
		        boolean isFavorite = User.getInstance().getFavoritesList().isFavorite(_currentStation);
		        _favButton.setImageResource(isFavorite ? R.drawable.player_button_fav_remove : R.drawable.player_button_fav_add);
		        _favButton.setEnabled(true);
		    }
		    else
		    {
		    	_favButton.setImageResource(R.drawable.player_button_fav_add);				
				_favButton.setEnabled(false);	        
			}
		}
	}

	/**
	 * Sleep timer changes are posted through the indicator view, so nothing happens in layouts
	 * without one.
	 */
	@Override
	public void onSleepTimerStarted()
	{
		postSleepTimerUpdate();		
	}

	@Override
	public void onSleepTimerStopped()
	{		
		postSleepTimerUpdate();
	}

	private void postSleepTimerUpdate()
	{		
		if (_sleepTimerIndicator != null)
			_sleepTimerIndicator.post(new Runnable() { public void run() {
				if (getActivity() != null)
					updateSleepTimerIndication();			
			}});
	}

	/**
	 * Of the PaneListener methods, only onPaneShowing and onPaneHiding act; these take no action.
	 */
	@Override
	public void onPaneShowRequest(Pane pane)
	{		
	}

	@Override
	public void onPaneHideRequest(Pane pane)
	{		
	}

	@Override
	public void onPaneSwitchRequest(Pane pane, NavOption targetNav)
	{		
	}

	@Override
	public void onPaneHidden(Pane pane)
	{		
	}

	@Override
	public void onPaneShown(Pane pane)
	{		
	}

	/**
	 * In playlist mode, back is consumed by asking to leave that mode. Returning false lets the
	 * host handle back.
	 */
	public boolean onBackPressed()
	{
		boolean ret = false;
		
		if (_playlistMode)
		{
			toggleMode();
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Notifies only when every typewriter is idle. The song typewriters count only when they
	 * exist. Any Throwable is logged, so it never propagates into the typewriter callback.
	 */
	@Override
	public void onTypewriterEnd(Typewriter source)
	{
		try
		{
			if (modeListener != null 
			&&	_stationName != null 
			&& ! _stationName.isTyping() 			
			&& ! _stationDetails.isTyping()
			&& (_songName == null || !_songName.isTyping() && !_songDetails.isTyping()))
			modeListener.onFinishedTyping();		
		}
		catch(Throwable e)
		{
			Logger.logE("PlayerPane.onTypewriterEnd failed.", e);
		}
	}
	
    /**
     * The buttons are placed with RelativeLayout rules. Each button sits above the next one in its
     * column, and the last one sits at the parent's bottom. Column 1 aligns to the right edge, and
     * each column 2 button sits left of the column 1 button in the same row, counted from the
     * bottom. With column 1 as a, b, c and column 2 as d, e, d goes left of b and e left of c.
     */
    private void reorderSongButtons()
    {
    	ArrayList<ImageButton> col1Buttons = new ArrayList<ImageButton>();
    	ArrayList<ImageButton> col2Buttons = new ArrayList<ImageButton>();
    	
    	prepareButtonCols(col1Buttons, col2Buttons);
    	
		for (int i = 0; i < col1Buttons.size(); ++i)
    	{
    		setButtonPosition(
    				col1Buttons.get(i), 
    				i == col1Buttons.size() - 1 ? null : col1Buttons.get(i + 1), 
    				null);
    	}

		for (int i = 0; i < col2Buttons.size(); ++i)
    	{
    		setButtonPosition(
    				col2Buttons.get(i), 
    				i == col2Buttons.size() - 1 ? null : col2Buttons.get(i + 1), 
    				col1Buttons.get(col1Buttons.size() - (col2Buttons.size() - i)));
    	}   	            
    }

    /**
     * Visible buttons fill column 1. Once an ad is visible and column 1 holds 3 buttons, the rest
     * go to column 2. Hidden buttons get the default bottom-right rules. A single button in column
     * 2 is paired with column 1's third one: a, b, c plus d becomes a, b and c, d.
     */
    private void prepareButtonCols(ArrayList<ImageButton> col1Buttons,
			ArrayList<ImageButton> col2Buttons)
	{
    	ArrayList<ImageButton> colButtons = col1Buttons;
    	
    	for (int i = 0; i < SONG_BUTTON_RESOURCES.length; ++i)
    	{
    		ImageButton button = (ImageButton)_songButtonsDrawer.findViewById(SONG_BUTTON_RESOURCES[i]);  
    		
    		if (button.getVisibility() == View.VISIBLE)
    		{
    			colButtons.add(button);
    		}
    		else
    		{    			
    			setButtonPosition(button, null, null);    			
    		}
    		
    		if (isAdVisible() && colButtons.size() == 3)
    		{
    			colButtons = col2Buttons;
    		}
    	}
    	
    	if (col2Buttons.size() == 1)
    	{
    		col2Buttons.add(0, col1Buttons.get(2));
    		col1Buttons.remove(2);
    	}
	}

	/**
	 * The fallback banner counts only while VISIBLE; the other three count as soon as their view
	 * exists, regardless of its current visibility.
	 */
	private boolean isAdVisible()
    {
		return _serverAd != null && _serverAd.getVisibility() == View.VISIBLE
		|| _adhubView != null // always visible
		|| _googleAdView != null // always visible
		|| _millennialAdView != null; // always visible
    }
	
	/**
	 * A null neighbour anchors the button to the parent's bottom or right edge. An anchor of 0
	 * clears the opposite rule, so rules left from an earlier arrangement do not conflict.
	 */
	private void setButtonPosition(ImageButton button, ImageButton verticalPrev, ImageButton horizontalPrev)
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)button.getLayoutParams();

		if (verticalPrev == null)
		{
			params.addRule(RelativeLayout.ABOVE, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		else
		{
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			params.addRule(RelativeLayout.ABOVE, verticalPrev.getId());
		}

		if (horizontalPrev == null)
		{
			params.addRule(RelativeLayout.LEFT_OF, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		else
		{
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			params.addRule(RelativeLayout.LEFT_OF, horizontalPrev.getId());
		}

		button.requestLayout();			
	}

	/**
	 * A change in the fallback banner can change isAdVisible, so the button columns are rebuilt.
	 */
	@Override
	public void onAdUpdate(AdBannerGbaView view)
	{
		reorderSongButtons();		
	}

	@Override
	public void MMAdCachingCompleted(MMAdView adView, boolean success)
	{
	}

	@Override
	public void MMAdClickedToOverlay(MMAdView adView)
	{
	}

	/**
	 * A failed request hides the view again; it was added hidden in initAds.
	 */
	@Override
	public void MMAdFailed(MMAdView mmAdView)
	{
		Logger.logE("MMAdFailed.");
		mmAdView.setVisibility(View.GONE);		
	}

	@Override
	public void MMAdOverlayLaunched(MMAdView adView)
	{
	}

	@Override
	public void MMAdRequestIsCaching(MMAdView adView)
	{
	}

	/**
	 * The view is shown only once an ad has been returned.
	 */
	@Override
	public void MMAdReturned(MMAdView view)
	{
		Logger.logV("MMAdReturned.");
		view.setVisibility(View.VISIBLE);		
	}
}
