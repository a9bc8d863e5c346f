/*
 * Collects radio-layer error reports and, for each burst of them, tries to get a device location
 * by walking through the enabled location providers in turn. Errors come in through updateGPSinfo
 * or the broadcast receiver. Both wrap them in a RIL_Error and post an EVENT_WTF_RIL_ERROR
 * message, so every change to the queue and the provider list runs in mWtfHandler. The first error
 * while no lookup is running builds the provider list (GPS first, then network) and starts with
 * its first entry. A last-known location ends the lookup at once; otherwise updates are requested
 * with a 10-second timeout that moves on to the next provider. A fix, or running out of providers,
 * clears the error queue and the list, so the next error starts a new lookup.
 */
package com.ralneza.DbgCfgTool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Vector;

public class FihWtfAccess {

    /**
     * Message codes handled by mWtfHandler: a new error, a location found, no usable provider, and
     * a listening timeout.
     */
    private static final int EVENT_WTF_RIL_ERROR = 1;
    private static final int GET_LOCATION = 2;
    private static final int PROVIDER_NOT_ENABLED = 3;
    private static final int LOCATION_WAITING_TIMEOUT = 4;
    /**
     * Delay in milliseconds for the LOCATION_WAITING_TIMEOUT message posted each time listening
     * starts.
     */
    private static final int TIME_OUT_PERIOD = 10000; //10 sec
    private static final String INTENT_WTF_RIL_ERROR = "RIL_Error";
    private static final String PARAM_WTF_RIL_ERROR_CAUSE = "Cause";
    private static final String PARAM_WTF_RIL_ERROR_TYPE = "Type";
    /**
     * getNextProvider ORs each visited provider's mask, shifted by mMaskShift, into the history.
     * With shift 0, visiting GPS and then network gives 0x1 | 0x2 = 0x3. After
     * prepareGetLastKnownLocation sets the shift to 2, the same two visits give 0x4 | 0x8.
     */
    private static final int MASK_PROVIDER_GPS = 0x0001;//LocationManager.GPS_PROVIDER
    private static final int MASK_PROVIDER_NETWORK = 0x0002;//LocationManager.NETWORK_PROVIDER
    private static final int LAST_KNOWN_MASK = 0x02;//last known location should start the second record

    private LocationManager mLocationMgr;

	private Context mContext;

    private final String TAG = "FihWtfAccess";
    /**
     * Raw Vector of RIL_Error. It is filled only in the handler and emptied only by
     * stopGetLocation.
     */
    private Vector myErrorQueue = new Vector();

    private MyProviderList mAvailProviders = new MyProviderList();

    /**
     * Ordered providers with a cursor: mIndex is the position of the provider last returned, and
     * -1 means none has been returned yet.
     */
    class MyProviderList{
        ArrayList<Pair<String, Integer>>  mProviders = new ArrayList<Pair<String, Integer>>();
        private int mIndex = -1;
        private int mTravel = 0;
        private int mMaskShift = 0;

        MyProviderList(){
        }

        void add(String lp, int mask){
            mProviders.add(new Pair<String, Integer>(lp, mask));
        }

        boolean isEmpty(){
            return mProviders.isEmpty();
        }

        /**
         * Worked example with [gps, network]: the first call sets index 0 and returns gps, and the
         * history becomes 0x1. The second returns network, and the history becomes 0x3. The third
         * steps the index back to 1 and returns null, so every later call also returns null.
         */
        String getNextProvider(){
            mIndex++;
            if(mIndex < mProviders.size()){
                Pair<String, Integer> tmpPair = mProviders.get(mIndex);
                mTravel = mTravel | (tmpPair.second << mMaskShift);
                return mProviders.get(mIndex).first;
            }
            else{
                mIndex--;
                return null;
            }
        }

        int getHistory(){
            return mTravel;
        }

        /**
         * Resets the list to its empty state, which isOnLocating reads as no lookup running.
         */
        void clear(){
            mProviders.clear();
            mIndex = -1;
            mMaskShift = 0;
            mTravel = 0;
        }

        /**
         * Keeps the providers and the history bits; only the cursor and the shift change, so a
         * second pass records its visits in higher bits.
         */
        void prepareGetLastKnownLocation(){
            mIndex = -1;    // should reset mIndex to -1 because that getNextProvider will move to the next position.
            mMaskShift = LAST_KNOWN_MASK; // last known location should start the second record
        }
    }

    /**
     * One error report: a type string and a numeric cause.
     */
    class RIL_Error {
    	String type;
    	int cause;
    }

    public FihWtfAccess(Context appContext)
    {
    	mContext = appContext;

    	mLocationMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    private void dumpLocation(Location location)
    {
    	String locationInfo;
    	if(location != null)
    		locationInfo = "location:"+location.getLatitude()+","+location.getLongitude();
		for( RIL_Error it: (Vector<RIL_Error>)myErrorQueue) {
        }
    }

    /**
     * Handler built with the default constructor, so it runs on the looper of the thread that
     * created this object. All lookup state is changed here.
     */
    Handler mWtfHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_WTF_RIL_ERROR:
                {
                	RIL_Error error = (RIL_Error)msg.obj;
                	Log.d(TAG, "Receiving RIL_ERROR type="+error.type+" cause:"+error.cause);
                   	myErrorQueue.add(error);
                	// While a lookup is running the error is only queued. Rebuilding the list here
                	// would append a second copy of each provider.
                	if(isOnLocating()) break;
                	// The list is known to be empty at this point, so this fills it fresh.
                	createEnabledLocationProviderList();//get location provider list
                    // With no enabled provider this passes null, and startGetLocation answers with
                    // PROVIDER_NOT_ENABLED, which ends the lookup.
                    startGetLocation(getRemainingLocationProvider());
                }
                break;
                case GET_LOCATION:
                {
                	// The location comes either from a last-known fix in startGetLocation or from
                	// the listener.
                	Location  loc = (Location)msg.obj;
                    dumpLocation(loc);
                	stopGetLocation();
                }
                break;
                case PROVIDER_NOT_ENABLED:
                {
                	dumpLocation(null);
                	stopGetLocation();
                }
                break;
                case LOCATION_WAITING_TIMEOUT:
                {
                	Log.d(TAG, "LOCATION_WAITING_TIMEOUT isOnLocating="+isOnLocating());
                	// A timeout that arrives after the list was cleared belongs to no running
                	// lookup and is ignored.
                	if(isOnLocating() == false) break;
                	// Drops the provider that timed out before trying the next one. Once the list
                	// is used up, the null result ends the lookup through PROVIDER_NOT_ENABLED.
                	stopListenLocation();
                    startGetLocation(getRemainingLocationProvider());
                }
                break;
            }
        }
    };

	/**
	 * The first fix is posted to the handler and updates are removed right after, so each request
	 * yields at most one location.
	 */
	private LocationListener mLocationListener = new LocationListener(){
		public void onLocationChanged(Location loc){
			Log.d(TAG,"onLocationChanged="+loc.getLatitude()+","+loc.getLongitude());
        	mWtfHandler.sendMessage(mWtfHandler.obtainMessage(GET_LOCATION,loc));
        	stopListenLocation();
		}
		public void onProviderDisabled(String s){
			Log.d(TAG,"onProviderDisabled="+s);
		}
		public void onProviderEnabled(String s){
			Log.d(TAG,"onProviderEnabled="+s);
		}
		public void onStatusChanged(String s, int status, Bundle b){
			Log.d(TAG,"onStatusChanged="+s+"status="+status);
		}
	};

	/**
	 * A non-empty provider list is the only marker of a lookup in progress.
	 */
	private boolean isOnLocating()
	{
    	if(mAvailProviders.isEmpty())
    		return false;
    	else
    		return true;
	}

	/**
	 * Ends a lookup: drops queued errors, empties the provider list so isOnLocating turns false,
	 * and cancels any pending timeout.
	 */
	private void stopGetLocation()
	{
    	myErrorQueue.removeAllElements();
    	mAvailProviders.clear();
    	mWtfHandler.removeMessages(LOCATION_WAITING_TIMEOUT);
	}

	private void startListenLocation(String provider)
	{
    	Log.d(TAG,"start listen "+provider);
    	// A minimum time and distance of 0 ask for updates as often as the provider delivers them.
    	mLocationMgr.requestLocationUpdates(provider, 0, 0, mLocationListener);
        // Ending the lookup removes this timeout, so it can't cut a later lookup short.
        mWtfHandler.sendEmptyMessageDelayed(LOCATION_WAITING_TIMEOUT,TIME_OUT_PERIOD);
	}

	private void stopListenLocation()
	{
    	Log.d(TAG,"location stop listen");
    	mLocationMgr.removeUpdates(mLocationListener);
	}

	/**
	 * Returns a text built from last-known locations only and never requests updates. If the given
	 * provider has none, it advances the shared cursor once and reports that next provider's fix,
	 * which may itself be null. A null provider also posts PROVIDER_NOT_ENABLED, which ends any
	 * lookup in progress. Any exception gives null.
	 */
	public String GetLocation(String provider)
	{
		Location lastLocation;

		if(provider == null)
        {
            Log.d(TAG, "startGetLocation with provider=null");
        	mWtfHandler.sendMessage(mWtfHandler.obtainMessage(PROVIDER_NOT_ENABLED));
			return "GoogleLocation start with null, Location= null";
        }
		try{
            lastLocation = mLocationMgr.getLastKnownLocation(provider);
            if(lastLocation != null)
            	return "GoogleLocation start with "+provider+" Location= "+lastLocation;
            else{
            	Log.d(TAG ,"lastLocation for provider:"+provider+" is null");
            	provider = getRemainingLocationProvider();
            	if(provider != null){
                    lastLocation = mLocationMgr.getLastKnownLocation(provider);
            		return "GoogleLocation start with "+provider+" Location= "+lastLocation;
            	}
            	else {
            		return "GoogleLocation start with null, Location= null";
            	}
            }
        }catch(Exception e){
        	Log.d(TAG,"startLocation exception:"+e.toString());
        	return null;
        }
	}

	// built provider list 
	public void createEnabledLocationProviderList()
	{
        // GPS is added before network, so it is tried first. The list is appended to, never reset
        // here. If an exception is thrown, it is logged and the list keeps whatever was added
        // before it.
        try{
            mLocationMgr.getProviders(true);
            if( mLocationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER) ){
            	mAvailProviders.add(LocationManager.GPS_PROVIDER,MASK_PROVIDER_GPS);
                Log.d(TAG, "add GPS_PROVIDER...");
            }

            if(mLocationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER) )
            {
            	mAvailProviders.add(LocationManager.NETWORK_PROVIDER,MASK_PROVIDER_NETWORK);
                Log.d(TAG, "add NETWORK_PROVIDER...");
            }

        }catch(Exception e){
        	Log.d(TAG,"startLocation exception:"+e.toString());
        }
	}

	// get next provider
	public String getRemainingLocationProvider()
	{
		 // Each call consumes one provider from the shared cursor, and mTravel records it.
		 return mAvailProviders.getNextProvider();
	}

	/**
	 * A cached last-known fix ends the lookup through GET_LOCATION without listening. Only when
	 * there is none does it register for updates and arm the timeout.
	 */
	public void startGetLocation(String provider)
	{
		Location loc;

		if(provider == null)
        {
            Log.d(TAG, "startGetLocation with provider=null");
        	mWtfHandler.sendMessage(mWtfHandler.obtainMessage(PROVIDER_NOT_ENABLED));
        	return ;
        }

        try{
        	loc = mLocationMgr.getLastKnownLocation(provider);//check last know location everytime
        	Log.d(TAG ,"GoogleLocation start with " +provider+ ", getLastKnownLocation=" + loc);

        	if(loc != null)
            	mWtfHandler.sendMessage(mWtfHandler.obtainMessage(GET_LOCATION,loc));
        	else{
        		//start location
            	startListenLocation(provider);
        	}
        }catch(Exception e){
        	Log.d(TAG,"startLocation exception:"+e.toString());
        	// Ends this lookup as one without a location, so the next error starts a new one.
        	mWtfHandler.sendMessage(mWtfHandler.obtainMessage(PROVIDER_NOT_ENABLED));
        }
	}

    public void dispose()
    {
    }

    public void finalize() {
        dispose();
    }

	/**
	 * Touches no shared state itself; it only posts the error, so the handler's thread does the
	 * work, exactly as for a broadcast.
	 */
	public void updateGPSinfo(int cause, String type)
	{
		RIL_Error error = new RIL_Error();
		error.cause = cause;
		error.type = type;

    	mWtfHandler.sendMessage(mWtfHandler.obtainMessage(EVENT_WTF_RIL_ERROR,error));
	}

	/**
	 * Intents with any other action are ignored. A missing Cause extra gives 0, and a missing Type
	 * extra gives null.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(INTENT_WTF_RIL_ERROR)) {
				RIL_Error error = new RIL_Error();
				error.cause = intent.getIntExtra(PARAM_WTF_RIL_ERROR_CAUSE, 0);
				error.type = intent.getStringExtra(PARAM_WTF_RIL_ERROR_TYPE);
				mWtfHandler.sendMessage(mWtfHandler.obtainMessage(EVENT_WTF_RIL_ERROR,error));
			}
		}
	};
}
