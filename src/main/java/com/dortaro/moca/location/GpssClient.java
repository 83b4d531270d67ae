/*
 * Drives a Play services API client through a small state machine: every event (start, stop,
 * restart, connection callbacks, API results, timer ticks) goes to the current StateHandler, and
 * the handler it returns takes its place. StoppedState connects through ConnectingState, which on
 * connection starts the after-connect chain supplied by the subclass. StartedState runs that chain
 * again after a disconnect, or runs the stopping chain on stop. A failed step enters an Error
 * substate, and the next tick of the shared periodic timer retries it. _state is the only cursor,
 * and each event reassigns it.
 */
package com.dortaro.moca.location;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;

import java.util.Timer;
import java.util.TimerTask;

public abstract class GpssClient implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status>{

    /**
     * The public phase reported by getState; several handlers report Starting while they connect
     * or run an operation.
     */
    public static enum State {
        Stopped,
        Starting,
        Started,
        Stopping
    };

    /**
     * Progress of one asynchronous step: New and Error allow a start or retry, Pending waits for a
     * result, and Completed ignores further starts.
     */
    public static enum OpSubState {
        New,
        Pending,
        Error,
        Completed
    }

    private static enum ConnectingSubState {
        New,
        Connecting,
        Error,
        Completed
    }

    /**
     * The default callbacks return this, so an event a state does not handle leaves it unchanged.
     */
    protected abstract class StateHandler
    {
        public abstract State getState();
        public abstract StateHandler onStart();
        public abstract StateHandler onStop();

        public StateHandler onConnected() { return this; }
        public StateHandler onDisconnected() { return this; }
        public StateHandler onConnectFailure() { return this; }
        public StateHandler onTimer() { return this; }
        public StateHandler onResult(Status result) { return this; }

        public void onCancel() {}
    }

    protected class StoppedState extends StateHandler
    {
        protected StoppedState() { super(); }

        public State getState() { return State.Stopped; }

        public StateHandler onStart() {
            StateHandler handler = this;

            // If the API is unavailable the tracker stays stopped, and timer ticks in StoppedState
            // do nothing; only another explicit start checks again.
            if(isApiAvailable(_context.getApplication())) {
                StateHandler sh = new ConnectingState(getAfterStartingConnectState());
                handler = sh.onStart();
            }

            return handler;
        }

        public StateHandler onStop() { return this; }
    }

    protected class StartedState extends StateHandler
    {
        protected StartedState() { super(); }

        public State getState() { return State.Started; }

        public StateHandler onStart() { return this; }

        public StateHandler onStop() {
            // Stopping reconnects first so the stopping chain has a connected client, then runs
            // that chain.
            StateHandler sh = new ConnectingState(getAfterStoppingConnectState());
            return sh.onStart();
        }

        public StateHandler onDisconnected() {
            // Losing the connection while started runs the subclass's starting chain again from
            // the connect step.
            StateHandler sh = new ConnectingState(getAfterStartingConnectState());
            return sh.onStart();
        }
    }

    private class ConnectingState extends StateHandler
    {
        private ConnectingSubState _substate = ConnectingSubState.New;
        private StateHandler _nextState;

        public ConnectingState(StateHandler nextState){
            super();

            _nextState = nextState;
        }

        public State getState() { return State.Starting; }

        public StateHandler onStart() {
            return (_substate == ConnectingSubState.New || _substate == ConnectingSubState.Error) ? connect() : this;
        }

        public StateHandler onStop() {
            if(_substate == ConnectingSubState.Connecting) {
                _client.disconnect();
            }

            return new StoppedState();
        }

        private StateHandler connect() {
            StateHandler handler = this;

            // When the client is already connected this goes straight to the next state; when a
            // connect is already under way the substate is left as it is, and onConnected will
            // advance it.
            if(_client.isConnected()){
                handler = onConnected();
            }
            else{
                if(!_client.isConnecting()) {
                    _substate = ConnectingSubState.Connecting;
                    _client.connect();
                }
            }

            return handler;
        }

        public void onCancel() {
            if(_client.isConnecting()){
                _client.disconnect();
            }
        }

        public StateHandler onConnected() {
            _substate = ConnectingSubState.Completed;
            return _nextState.onStart();
        }

        public StateHandler onTimer() {
            return _substate == ConnectingSubState.Error ? onStart() : this;
        }

        public StateHandler onDisconnected() {
            // A suspended connection is treated like a failure and retried on the next timer tick.
            _substate = ConnectingSubState.Error;
            startTimer();
            return this;
        }

        public StateHandler onConnectFailure() {
            MLog.d("Connect failed");
            _substate = ConnectingSubState.Error;
            startTimer();
            return this;
        }

        public StateHandler onError(String error) {
            MLog.d("Error " + error);
            _substate = ConnectingSubState.Error;
            startTimer();
            return this;
        }
    }

    /**
     * A general one-step operation; on connect failure it reconnects with itself as the next
     * state, without waiting for the timer.
     */
    protected abstract class OperationState extends StateHandler {
        private OpSubState _substate;
        private State _state;
        private StateHandler _nextState;

        protected OperationState(State state, StateHandler next) {
            super();

            _substate = OpSubState.New;
            _state = state;
            _nextState = next;
        }

        public State getState() {
            return _state;
        }

        public StateHandler onStart() {
            return (_substate == OpSubState.New || _substate == OpSubState.Error) ? begin() : this;
        }

        public StateHandler onStop() {
            if(_substate == OpSubState.Pending) {
                cancelOperation();
            }

            return new StoppedState();
        }

        @Override
        public StateHandler onResult(Status status) {
            // A failed result only logs and waits for the timer; a connection loss goes through
            // onConnectFailure.
            return status.isSuccess() ? endOpWithSuccess() : endWithError();
        }

        @Override
        public StateHandler onDisconnected() {
            return onConnectFailure();
        }

        @Override
        public StateHandler onTimer() {
            return _substate == OpSubState.Error ? onStart() : this;
        }

        private StateHandler begin() {
            StateHandler handler = this;

            if(beginOperation()) {
                _substate = OpSubState.Pending;
            } else {
                handler = endOpWithSuccess();
            }

            return handler;
        }

        public abstract boolean beginOperation();
        public abstract void cancelOperation();

        @Override
        public StateHandler onConnectFailure() {
            MLog.d("Connect failed");
            _substate = OpSubState.Error;

            StateHandler sh = new ConnectingState(this);
            return sh.onStart();
        }

        @Override
        public void onCancel() {
            cancelOperation();
        }

        StateHandler endOpWithSuccess() {
            _substate = OpSubState.Completed;
            return _nextState.onStart();
        }

        StateHandler endWithError() {
            MLog.d("Op failed");
            _substate = OpSubState.Error;
            startTimer();

            return this;
        }
    }

    protected class OnTimerTask extends TimerTask
    {
        public void run() {
            // Runs on the Timer's own thread and replaces the state with whatever the tick
            // returns.
            _state = _state.onTimer();
        }
    }

    protected MOCA.LibContext _context;
    protected StateHandler _state;
    protected GoogleApiClient _client;
    /**
     * Non-null while ticks are scheduled; startTimer creates it and stopTimer cancels it.
     */
    protected Timer _timer;

    protected GpssClient(MOCA.LibContext context) {
        _context = context;
        _state = new GpssClient.StoppedState();

        // One client per instance, with this object receiving both the connection callbacks and
        // the API results.
        _client = new GoogleApiClient.Builder(context.getApplication())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    protected void startTimer() {
        // Calling this again keeps the existing schedule; the first tick comes one period after
        // scheduling, for example 60 s for GeoFenceTracker.
        if(_timer == null) {
            _timer = new Timer();
            _timer.scheduleAtFixedRate(new OnTimerTask(), getTimerPeriodMs(), getTimerPeriodMs());
        }
    }

    protected void stopTimer() {
        if(_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    public void close() {
        // Stops first so the current state can cancel its pending work, then drops the connection
        // if one is open.
        stop();

        if(_client.isConnected()) {
            _client.disconnect();
        }
    }

    public void start() {
        // The timer starts on every start, so error retries happen without any further call.
        startTimer();
        _state = _state.onStart();
    }

    public void stop() {
        // The timer is cancelled first; if the stopping chain later fails, startTimer schedules it
        // again.
        stopTimer();
        _state = _state.onStop();
    }

    public void restart() {
        // onCancel lets the current handler abort work in flight (ConnectingState disconnects a
        // connect in progress) before a fresh StoppedState replaces it and starts.
        _state.onCancel();
        _state = new StoppedState();
        _state = _state.onStart();
    }

    @Override
    public void onConnected(Bundle bundle) {
        _state = _state.onConnected();
    }

    @Override
    public void onConnectionSuspended(int i) {
        _state = _state.onDisconnected();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        _state = _state.onConnectFailure();
    }

    @Override
    public void onResult(Status status) {
        _state = _state.onResult(status);
    }

    protected abstract boolean isApiAvailable(Context ctx);
    protected abstract StateHandler getAfterStartingConnectState();
    protected abstract StateHandler getAfterStoppingConnectState();
    protected abstract int getTimerPeriodMs();
}
