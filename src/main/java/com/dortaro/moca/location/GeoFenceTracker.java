/*
 * Registers a list of circular geofences with the Play services geofencing API and keeps that
 * registration in step with the connect/remove/add state machine inherited from GpssClient. A
 * start connects the shared API client, then RemoveFencesState clears the request ids recorded
 * last time, then AddFencesState submits the current list and hands off to StartedState. A stop
 * connects and removes, without adding again. Each asynchronous add or remove keeps its
 * PendingResult in _pending, and the base class's onResult routes the result back into the current
 * state. Failed steps wait for the next tick of the base timer and retry.
 */
package com.dortaro.moca.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACoreReceiver;
import com.dortaro.moca.permissions.PermissionManager;
import com.dortaro.moca.utils.MLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GeoFenceTracker extends GpssClient {

    /**
     * Builds a new tracker on every call with nothing cached, so each caller owns the instance it
     * gets.
     */
    public static GeoFenceTracker getInstance(MOCA.LibContext context){
        return new GeoFenceTracker(context);
    }

    /**
     * Gives true only when isGooglePlayServicesAvailable reports SUCCESS; any other result code
     * leaves StoppedState.onStart in Stopped.
     */
    public static boolean isGeoFenceTrackingAvailable(Context ctx){
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        return resultCode == ConnectionResult.SUCCESS;
    }

    public interface TrackerListener{
        public void onEnter(Geofence geoFence);
        public void onExit(Geofence geofence);
    }

    private TrackerListener _listener;
    /**
     * Built lazily by getOrCreateRequestPendingIntent and reused for every add, so the API
     * delivers every transition to the same broadcast.
     */
    private PendingIntent _pendingIntent;
    /**
     * Holds the fences to submit on the next add step; endAddWithSuccess reads it again to record
     * the request ids.
     */
    private List<Geofence> _geofenceList;
    /**
     * Holds the request ids from the last completed add step, and is null before the first add and
     * after a removal completes; doRemoveGeofences uses it to decide what to unregister.
     */
    private List<String> _registeredGeoFenceIds;
    /**
     * Holds the add or remove result still in flight; cancelPending cancels it and clears it when
     * a state is stopped mid-operation.
     */
    private PendingResult<Status> _pending;

    private static final int TIMER_PERIOD_MS = 60 * 1000;  // Retry when in error state after 1 min

    public GeoFenceTracker(MOCA.LibContext context) {
        super(context);
        _geofenceList = new LinkedList<Geofence>();
    }

    public void setGeofences(List<Geofence> geofences) {
        // Stores the caller's list reference as given, not a copy; it takes effect only at the
        // next add step, which GeoManager triggers through restart().
        _geofenceList = geofences;
    }

    public TrackerListener getListener() {
        return _listener;
    }

    public void setTrackerListener(TrackerListener listener) {
        _listener = listener;
    }

    public State getState() {
        return _state.getState();
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void restart() {
        super.restart();
    }

    protected boolean doAddGeofences() {
        boolean added = false;

        // An empty list is not an error: the method returns false and AddFencesState treats the
        // step as completed.
        assert _geofenceList != null;

        if(_geofenceList.size() != 0){
            // Without fine location permission the add is skipped and reported as not started, so
            // AddFencesState moves on to StartedState and does not retry.
            if(!PermissionManager.isPermitted(Manifest.permission.ACCESS_FINE_LOCATION)){
                MLog.e("App does not have FINE_LOCATION permission, GeoFencing is now DISABLED");
            }else{
                PendingIntent pi = getOrCreateRequestPendingIntent();

                // The call is asynchronous: because this object is the result callback, the
                // outcome arrives in GpssClient.onResult, which forwards it to the current state.
                _pending = LocationServices.GeofencingApi.addGeofences(_client, _geofenceList, pi);
                _pending.setResultCallback(this);

                // True here means a result is pending, not that the API accepted the fences.
                added = true;
            }
        }

        return added;
    }

    protected boolean doRemoveGeofences() {
        boolean removed;

        // When no ids are recorded there is nothing to unregister, for example on the first start
        // when the field is still null; returning false lets RemoveFencesState finish at once.
        if(_registeredGeoFenceIds != null && _registeredGeoFenceIds.size() > 0) {
            _pending = LocationServices.GeofencingApi.removeGeofences(_client, _registeredGeoFenceIds);
            _pending.setResultCallback(this);

            removed = true;
        } else {
            removed = false;
        }

        return removed;
    }

    private void cancelPending() {
        try{
            // Errors from cancelling are swallowed and finally drops the reference, so a stopped
            // state never keeps an old result.
            if(_pending != null && !_pending.isCanceled()){
                _pending.cancel();
            }
        }
        catch(Exception e){
            // Ignore cancellation errors
        }
        finally{
            _pending = null;
        }
    }

    private PendingIntent getOrCreateRequestPendingIntent() {
        // Created once per tracker as a broadcast to MOCACoreReceiver with a fixed action, request
        // code 0 and FLAG_UPDATE_CURRENT, so a matching existing PendingIntent is reused with its
        // extras replaced.
        if(_pendingIntent == null){
            Context ctx = _context.getApplication();
            Intent intent = new Intent(ctx, MOCACoreReceiver.class);
            intent.setAction("com.dortaro.moca.GEOFENCE");
            _pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return _pendingIntent;
    }

    @Override
    protected int getTimerPeriodMs() {
        return TIMER_PERIOD_MS;
    }

    @Override
    protected boolean isApiAvailable(Context ctx) {
        return isGeoFenceTrackingAvailable(ctx);
    }

    @Override
    protected StateHandler getAfterStartingConnectState() {
        // After connecting on start, removes the old fences while reporting Starting, then adds
        // the current list.
        return new RemoveFencesState(State.Starting, new AddFencesState());
    }

    @Override
    protected StateHandler getAfterStoppingConnectState() {
        // After connecting on stop, removes the registered fences while reporting Stopping, then
        // settles in StoppedState with the client still connected.
        return new RemoveFencesState(State.Stopping, new StoppedState());
    }

    /**
     * One removal step, set up with the public State it reports and the handler it starts once
     * removal ends; unlike OperationState it also clears _registeredGeoFenceIds when it completes.
     */
    private class RemoveFencesState extends StateHandler{
        private State _state;
        private OpSubState _substate;
        private StateHandler _nextState;

        public RemoveFencesState(State state, StateHandler nextState) {
            super();

            _state = state;
            _substate = OpSubState.New;
            _nextState = nextState;
        }

        @Override
        public State getState() {
            return _state;
        }

        @Override
        public StateHandler onStart() {
            // Only New or Error begin a removal; Pending and Completed return this, so repeated
            // start calls don't send duplicate requests.
            return (_substate == OpSubState.New || _substate == OpSubState.Error) ? beginRemove() : this;
        }

        @Override
        public StateHandler onStop() {
            if(_substate == OpSubState.Pending) {
                cancelPending();
            }

            // Stopping mid-removal discards the chained next state, so the add that would have
            // followed never runs.
            return new StoppedState();
        }

        @Override
        public StateHandler onResult(Status status) {
            return status.isSuccess() ? endRemoveWithSuccess() : endRemoveWithError(status);
        }

        @Override
        public StateHandler onTimer() {
            // The base timer fires on every period, but a tick retries the step only in the Error
            // substate.
            return _substate == OpSubState.Error ? onStart() : this;
        }

        private StateHandler beginRemove() {
            StateHandler handler = this;

            boolean status = doRemoveGeofences();
            if(status) {
                _substate = OpSubState.Pending;
            } else {
                // With no ids to remove, the step counts as a success and chains straight into the
                // next state's onStart, whose returned handler becomes current.
                handler = endRemoveWithSuccess();
            }

            return handler;
        }

        @Override
        public StateHandler onConnectFailure() {
            MLog.d("Connect failed");
            _substate = OpSubState.Error;
            startTimer();

            return this;
        }

        StateHandler endRemoveWithSuccess() {
            _substate = OpSubState.Completed;
            // Cleared so that a later removal does not resend ids that were already removed.
            _registeredGeoFenceIds = null;

            // Returns whatever the next state settles into, for example AddFencesState in Pending
            // once it has sent its add.
            return _nextState.onStart();
        }

        StateHandler endRemoveWithError(Status status) {
            MLog.d("Remove geofences failed, statusCode " + status.getStatusCode() + ", message: " + status.getStatusMessage());
            _substate = OpSubState.Error;
            // startTimer does nothing if the timer is already running, so repeated failures share
            // one schedule.
            startTimer();

            return this;
        }
    }

    /**
     * The add step, which reports Starting while it runs and ends in StartedState.
     */
    private class AddFencesState extends StateHandler{
        private OpSubState _substate = OpSubState.New;

        public AddFencesState() {
            super();
        }

        public State getState() {
            return State.Starting;
        }

        public StateHandler onStart() {
            // Only New or Error send an add, so a start that arrives while the result is pending
            // doesn't submit the list twice.
            return (_substate == OpSubState.New || _substate == OpSubState.Error) ? beginAdd() : this;
        }

        public StateHandler onStop() {
            if(_substate == OpSubState.Pending) {
                cancelPending();
            }

            return new StoppedState();
        }

        @Override
        public StateHandler onResult(Status status) {
            return status.isSuccess() ? endAddWithSuccess() : endAddWithError(status);
        }

        @Override
        public StateHandler onTimer() {
            return _substate == OpSubState.Error ? onStart() : this;
        }

        private StateHandler beginAdd() {
            StateHandler handler = this;

            boolean status = doAddGeofences();
            if(status) {
                _substate = OpSubState.Pending;
            } else {
                // A skipped add (empty list or no permission) is treated as completed, so the
                // tracker still reaches Started.
                handler = endAddWithSuccess();
            }

            return handler;
        }

        @Override
        public StateHandler onConnectFailure() {
            MLog.d("Connect failed");
            _substate = OpSubState.Error;
            startTimer();

            return this;
        }

        StateHandler endAddWithSuccess() {
            _substate = OpSubState.Completed;

            // Takes the request ids of the list just submitted; for example fences with ids A and
            // B give [A, B], which the next RemoveFencesState unregisters.
            _registeredGeoFenceIds = new ArrayList<String>(_geofenceList.size());
            for(Geofence gf : _geofenceList) {
                _registeredGeoFenceIds.add(gf.getRequestId());
            }

            // StartedState.onStart returns itself, so the tracker settles in Started.
            StateHandler sh = new StartedState();
            return sh.onStart();
        }

        StateHandler endAddWithError(Status status) {
            MLog.d("Add geofences failed, statusCode " + status.getStatusCode() + ", message: " + status.getStatusMessage());
            _substate = OpSubState.Error;
            startTimer();

            return this;
        }
    }
}
