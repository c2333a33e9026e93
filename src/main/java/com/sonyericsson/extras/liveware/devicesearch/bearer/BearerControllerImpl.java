/*
 * Runs a state machine that turns on bearer settings, searches with accessors and connects to a
 * chosen bearer, then reports each outcome to one listener. Public commands go to the current
 * State object. Callbacks from settings and accessors are posted to a Handler and then passed to
 * whichever state is current when the message runs. Each state's initialize, run by changeState,
 * starts its work, and the matching completion callback returns the controller to IdleState before
 * the listener is told. initialize must be called before any other method, and dispose ends in
 * NullState.
 */
package com.sonyericsson.extras.liveware.devicesearch.bearer;

import android.os.Handler;
import android.util.Pair;

import com.sonyericsson.extras.liveware.utils.Dbg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Impl class of {@link BearerController}.
 */
public class BearerControllerImpl implements BearerController, Setting.Listener,
        Accessor.Listener {

    private static final String LOG_PREFIX = "[" + BearerControllerImpl.class.getSimpleName() + "]";

    /**
     * Settings keyed by type, filled once by initialize, which rejects duplicate types. Insertion
     * order is kept, so TurningOnState turns them on in list order.
     */
    private Map<Setting.Type, Setting> mSettingMap;
    /**
     * The caller's ordered groups of accessors, stored as given. Groups are searched one after
     * another, and the accessors within a group are searched at the same time.
     */
    private List<Set<Accessor>> mAccessorGroups;
    /**
     * Every accessor from all groups, keyed by type. ConnectingState uses it to pick the accessor
     * for a bearer, and dispose uses it to dispose them.
     */
    private Map<Accessor.Type, Accessor> mAccessorMap;

    private BearerController.Listener mListener;

    /**
     * Null until initialize calls changeState, so every public call needs initialize to have run
     * first.
     */
    private State mState;
    /**
     * Created in the constructor, so it posts to the Looper of the constructing thread. dispose
     * clears its queue.
     */
    private Handler mHandler;

    /**
     * In the base state every command and callback only logs. A command the current state does not
     * override is therefore ignored; for example, search() while TURNING_ON does nothing.
     */
    abstract class State {
        public void initialize() {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "State#initialize<in> "
                        + this.getClass().getSimpleName());
            }
        }

        public void turnOn() {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "State#turnOn<in> "
                        + this.getClass().getSimpleName());
            }
        }

        public void search() {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "State#search<in> "
                        + this.getClass().getSimpleName());
            }
        }

        public void connect(BearerInfo info) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "State#connect<in> "
                        + this.getClass().getSimpleName());
            }
        }

        public void cancel() {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "State#cancel<in> "
                        + this.getClass().getSimpleName());
            }
        }

        public void notifyTurnOnCompleted(Setting setting, boolean success, boolean enabled) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "State#notifyTurnOnCompleted<in> "
                        + this.getClass().getSimpleName());
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "setting = "
                        + (setting != null ? setting.getClass().getSimpleName() : null));
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "success = " + success);
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "enabled = " + enabled);
            }
        }

        public void notifyBearersFound(Accessor accessor, List<BearerInfo> infoList) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "State#notifyBearersFound<in> "
                        + this.getClass().getSimpleName());
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "accessor = "
                        + (accessor != null ? accessor.getClass().getSimpleName() : null));
            }
        }

        public void notifyBearersRemovedAndFound(Accessor accessor,
                List<BearerInfo> removedInfoList, List<BearerInfo> foundInfoList) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX
                        + "State#notifyBearersRemovedAndFound<in> "
                        + this.getClass().getSimpleName());
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "accessor = "
                        + (accessor != null ? accessor.getClass().getSimpleName() : null));
            }
        }

        public void notifySearchCompleted(Accessor accessor) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "State#notifySearchCompleted<in> "
                        + this.getClass().getSimpleName());
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "accessor = "
                        + (accessor != null ? accessor.getClass().getSimpleName() : null));
            }
        }

        public void notifyConnectCompleted(Accessor accessor, boolean success) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "State#notifyConnectCompleted<in> "
                        + this.getClass().getSimpleName());
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "accessor = "
                        + (accessor != null ? accessor.getClass().getSimpleName() : null));
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "success = " + success);
            }
        }

        public abstract StateType getStateType();
    }

    /**
     * Base for states that do not forward discovered bearers. No listener takes those bearers, so
     * each found BearerInfo has release() called on it here. Only the found list is released;
     * entries in the removed list are left alone.
     */
    abstract class ReleaseBearerInfoState extends State {
        @Override
        public void notifyBearersFound(Accessor accessor, List<BearerInfo> infoList) {
            super.notifyBearersFound(accessor, infoList);
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX
                        + "ReleaseBearerInfoState#notifyBearersFound<in> "
                        + this.getClass().getSimpleName() + " infos size = "
                        + infoList.size());
            }
            for (BearerInfo info : infoList) {
                info.release();
            }
        }

        @Override
        public void notifyBearersRemovedAndFound(Accessor accessor,
                List<BearerInfo> removedInfoList, List<BearerInfo> foundInfoList) {
            super.notifyBearersRemovedAndFound(accessor, removedInfoList, foundInfoList);
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX
                        + "ReleaseBearerInfoState#notifyBearersRemovedAndFound<in> "
                        + this.getClass().getSimpleName() + " foundInfos size = "
                        + foundInfoList.size());
            }
            for (BearerInfo info : foundInfoList) {
                info.release();
            }
        }
    }

    /**
     * Entered by dispose. It overrides no command, so every later command is ignored and any late
     * search results are released.
     */
    class NullState extends ReleaseBearerInfoState {
        @Override
        public StateType getStateType() {
            return StateType.NULL;
        }
    }

    /**
     * The only state that accepts turnOn, search and connect, each of which starts the matching
     * state. cancel is ignored here.
     */
    class IdleState extends ReleaseBearerInfoState {
        @Override
        public StateType getStateType() {
            return StateType.IDLE;
        }

        @Override
        public void turnOn() {
            super.turnOn();
            changeState(new TurningOnState());
        }

        @Override
        public void search() {
            super.search();
            changeState(new SearchingState());
        }

        @Override
        public void connect(BearerInfo info) {
            super.connect(info);
            changeState(new ConnectingState(info));
        }
    }

    class TurningOnState extends ReleaseBearerInfoState {
        /**
         * One (success, enabled) pair per completed setting, in arrival order rather than setting
         * order. It is handed to CancelingTurnOnState on cancel.
         */
        private List<Pair<Boolean, Boolean>> mResults;
        /**
         * Settings whose completion has not arrived yet. The state leaves once this set becomes
         * empty.
         */
        private Set<Setting> mNotCompletedSettings;

        TurningOnState() {
            mResults = new ArrayList<Pair<Boolean, Boolean>>();
            mNotCompletedSettings = new LinkedHashSet<Setting>();
        }

        @Override
        public StateType getStateType() {
            return StateType.TURNING_ON;
        }

        /**
         * With no settings it finishes at once with SUCCEEDED and an empty result list. Otherwise
         * every setting is turned on. Their callbacks come back through the handler, so the
         * pending set is not changed while this loop is running.
         */
        @Override
        public void initialize() {
            super.initialize();
            if (mSettingMap.isEmpty()) {
                changeState(new IdleState());
                // The state is switched before the listener is told, so a listener that reads the
                // state or issues a new command from inside the callback finds the controller
                // IDLE.
                mListener.notifyTurnOnCompleted(CompletedType.SUCCEEDED, mResults);
            } else {
                mNotCompletedSettings.addAll(mSettingMap.values());
                for (Setting setting : mNotCompletedSettings) {
                    setting.turnOn();
                }
            }
        }

        /**
         * Hands over the live pending set and result list, so the canceling state waits only for
         * the settings still outstanding.
         */
        @Override
        public void cancel() {
            super.cancel();
            changeState(new CancelingTurnOnState(mNotCompletedSettings, mResults));
        }

        /**
         * Example with settings A and B: A reports (true, true) and pending becomes {B}. B reports
         * (false, false), pending empties, IDLE is entered and the listener gets SUCCEEDED with
         * both pairs. The overall type is SUCCEEDED even when a pair reports failure.
         */
        @Override
        public void notifyTurnOnCompleted(Setting setting, boolean success, boolean enabled) {
            super.notifyTurnOnCompleted(setting, success, enabled);
            mResults.add(new Pair<Boolean, Boolean>(success, enabled));
            mNotCompletedSettings.remove(setting);
            if (mNotCompletedSettings.isEmpty()) {
                changeState(new IdleState());
                mListener.notifyTurnOnCompleted(CompletedType.SUCCEEDED, mResults);
            }
        }
    }

    class CancelingTurnOnState extends ReleaseBearerInfoState {
        private Set<Setting> mNotCompletedSettings;
        private List<Pair<Boolean, Boolean>> mResultList;

        public CancelingTurnOnState(Set<Setting> notCompletedSettings,
                List<Pair<Boolean, Boolean>> resultList) {
            mNotCompletedSettings = notCompletedSettings;
            mResultList = resultList;
        }

        @Override
        public StateType getStateType() {
            return StateType.CANCELING_TURN_ON;
        }

        /**
         * Asks each outstanding setting to cancel. Each one must still report through
         * notifyTurnOnCompleted before this state can leave.
         */
        @Override
        public void initialize() {
            super.initialize();
            for (Setting setting : mNotCompletedSettings) {
                setting.cancel();
            }
        }

        /**
         * Completions arriving here only shrink the pending set and add no pair. The listener
         * therefore receives CANCELED with only the pairs collected before cancel.
         */
        @Override
        public void notifyTurnOnCompleted(Setting setting, boolean success, boolean enabled) {
            super.notifyTurnOnCompleted(setting, success, enabled);
            mNotCompletedSettings.remove(setting);
            if (mNotCompletedSettings.isEmpty()) {
                changeState(new IdleState());
                mListener.notifyTurnOnCompleted(CompletedType.CANCELED, mResultList);
            }
        }
    }

    class SearchingState extends State {
        /**
         * Private copies of each configured group. A group is removed once all of its accessors
         * have reported completion.
         */
        private List<Set<Accessor>> mNotCompletedAccessorGroups;

        /**
         * The group being searched now. It is the same set object as the first entry of the list
         * above, and is null until the first search starts.
         */
        private Set<Accessor> mCurrentSearchingAccessorGroup;

        SearchingState() {
            mNotCompletedAccessorGroups = new ArrayList<Set<Accessor>>();
            mCurrentSearchingAccessorGroup = null;
        }

        @Override
        public StateType getStateType() {
            return StateType.SEARCHING;
        }

        /**
         * Clones every group, so removals made while searching leave the configured groups intact
         * for the next search, and then starts the first group.
         */
        @Override
        public void initialize() {
            super.initialize();
            for (Set<Accessor> accessorGroup : mAccessorGroups) {
                Set<Accessor> clonedGroup = new LinkedHashSet<Accessor>(accessorGroup);
                mNotCompletedAccessorGroups.add(clonedGroup);
            }
            startSearchIfNeeded();
        }

        /**
         * Passes the current group set itself, so only accessors in that group that have not yet
         * completed are canceled. Groups not yet started are simply dropped.
         */
        @Override
        public void cancel() {
            super.cancel();
            changeState(new CancelingSearchState(mCurrentSearchingAccessorGroup));
        }

        /**
         * Unlike ReleaseBearerInfoState, this passes found infos on to the listener without
         * releasing them.
         */
        @Override
        public void notifyBearersFound(Accessor accessor, List<BearerInfo> infoList) {
            super.notifyBearersFound(accessor, infoList);
            mListener.notifyBearersFound(infoList);
        }

        @Override
        public void notifyBearersRemovedAndFound(Accessor accessor,
                List<BearerInfo> removedInfoList, List<BearerInfo> foundInfoList) {
            super.notifyBearersRemovedAndFound(accessor, removedInfoList, foundInfoList);
            mListener.notifyBearersRemovedAndFound(removedInfoList, foundInfoList);
        }

        /**
         * Example with groups [{P, Q}, {R}]: P completes and the group becomes {Q}. Q completes,
         * the empty group is removed and R starts. R completes, no groups remain, so IDLE is
         * entered and notifySearchCompleted fires.
         */
        @Override
        public void notifySearchCompleted(Accessor accessor) {
            super.notifySearchCompleted(accessor);
            mCurrentSearchingAccessorGroup.remove(accessor);
            if (mCurrentSearchingAccessorGroup.isEmpty()) {
                mNotCompletedAccessorGroups.remove(mCurrentSearchingAccessorGroup);
                startSearchIfNeeded();
            }
        }

        /**
         * When no groups remain, the search ends; with no configured groups it ends immediately
         * after initialize. Otherwise search() is called on every accessor of the first remaining
         * group.
         */
        private void startSearchIfNeeded() {
            if (mNotCompletedAccessorGroups.isEmpty()) {
                changeState(new IdleState());
                mListener.notifySearchCompleted();
            } else {
                mCurrentSearchingAccessorGroup = mNotCompletedAccessorGroups.get(0);
                for (Accessor accessor : mCurrentSearchingAccessorGroup) {
                    if (Dbg.d()) {
                        Dbg.d("DeviceSearchPage" + LOG_PREFIX + "SearchingState: search = "
                                + accessor.getClass().getSimpleName());
                    }
                    accessor.search();
                }
            }
        }
    }

    class CancelingSearchState extends ReleaseBearerInfoState {
        private Set<Accessor> mNotCompletedAccessors;

        public CancelingSearchState(Set<Accessor> notCompletedAccessors) {
            mNotCompletedAccessors = notCompletedAccessors;
        }

        @Override
        public StateType getStateType() {
            return StateType.CANCELING_SEARCH;
        }

        @Override
        public void initialize() {
            super.initialize();
            for (Accessor accessor : mNotCompletedAccessors) {
                accessor.cancel();
            }
        }

        /**
         * Results found while canceling are released by the parent class. The listener is told the
         * search completed, not that it was canceled.
         */
        @Override
        public void notifySearchCompleted(Accessor accessor) {
            super.notifySearchCompleted(accessor);
            mNotCompletedAccessors.remove(accessor);
            if (mNotCompletedAccessors.isEmpty()) {
                changeState(new IdleState());
                mListener.notifySearchCompleted();
            }
        }
    }

    class ConnectingState extends ReleaseBearerInfoState {
        private BearerInfo mInfo;
        private Accessor mAccessor;

        public ConnectingState(BearerInfo info) {
            mInfo = info;
        }

        @Override
        public StateType getStateType() {
            return StateType.CONNECTING;
        }

        /**
         * Picks the accessor by bearer type: WIFI_DISPLAY and BLUETOOTH map to their accessors,
         * and any other type throws. If the chosen type is not registered, the STUB accessor is
         * used when present; with neither, it throws before connect is called.
         */
        @Override
        public void initialize() {
            super.initialize();
            switch (mInfo.getType()) {
                case WIFI_DISPLAY:
                    mAccessor = mAccessorMap.get(Accessor.Type.WIFI_DISPLAY);
                    break;
                case BLUETOOTH:
                    mAccessor = mAccessorMap.get(Accessor.Type.BLUETOOTH);
                    break;
                default:
                    throw new RuntimeException("illegal path. type = " + mInfo.getType());
            }
            if (mAccessor == null) {
                Accessor stubAccessor = mAccessorMap.get(Accessor.Type.STUB);
                if (stubAccessor != null) {
                    mAccessor = stubAccessor;
                }
            }
            if (mAccessor == null) {
                throw new RuntimeException("illegal path. tyep = " + mInfo.getType());
            }
            mAccessor.connect(mInfo);
        }

        /**
         * mAccessor is null only when initialize stopped before choosing an accessor, and in that
         * case cancel is ignored.
         */
        @Override
        public void cancel() {
            super.cancel();
            if (mAccessor != null) {
                changeState(new CancelingConnectState(mAccessor));
            }
        }

        /**
         * Callbacks from any other accessor are only logged, so the state keeps waiting for the
         * accessor it started. The success flag maps to SUCCEEDED or FAILED.
         */
        @Override
        public void notifyConnectCompleted(Accessor accessor, boolean success) {
            super.notifyConnectCompleted(accessor, success);
            if (mAccessor == accessor) {
                mAccessor = null;
                changeState(new IdleState());
                mListener.notifyConnectCompleted(success ? CompletedType.SUCCEEDED
                        : CompletedType.FAILED);
            } else {
                if (Dbg.e()) {
                    Dbg.e("DeviceSearchPage" + LOG_PREFIX
                            + "notifyConnectCompleted illegal path.");
                }
            }
        }
    }

    class CancelingConnectState extends ReleaseBearerInfoState {
        private Accessor mAccessor;

        public CancelingConnectState(Accessor accessor) {
            mAccessor = accessor;
        }

        @Override
        public StateType getStateType() {
            return StateType.CANCELING_CONNECT;
        }

        @Override
        public void initialize() {
            super.initialize();
            mAccessor.cancel();
        }

        /**
         * The listener receives CANCELED whatever success flag the accessor reports.
         */
        @Override
        public void notifyConnectCompleted(Accessor accessor, boolean success) {
            super.notifyConnectCompleted(accessor, success);
            if (mAccessor == accessor) {
                mAccessor = null;
                changeState(new IdleState());
                mListener.notifyConnectCompleted(CompletedType.CANCELED);
            } else {
                if (Dbg.e()) {
                    Dbg.e("DeviceSearchPage" + LOG_PREFIX
                            + "notifyConnectCompleted illegal path.");
                }
            }
        }
    }

    BearerControllerImpl() {
        mSettingMap = new LinkedHashMap<Setting.Type, Setting>();
        mAccessorMap = new LinkedHashMap<Accessor.Type, Accessor>();
        mHandler = new Handler();
    }

    /**
     * mState is assigned before initialize runs because initialize may call changeState again, as
     * TurningOnState does when there are no settings. The nested state then remains current.
     */
    private void changeState(State next) {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "changeState<in> state = "
                    + next.getClass().getSimpleName());
        }
        mState = next;
        mState.initialize();
    }

    /**
     * Rejects null arguments. It registers this controller as the listener of each setting and
     * accessor, so their callbacks go through the handler, and then enters IDLE. A repeated
     * setting or accessor type throws RuntimeException, so each type maps to exactly one instance.
     */
    @Override
    public void initialize(List<Setting> settingList,
            List<Set<Accessor>> accessorGroupList, BearerController.Listener listener) {
        if (settingList == null) {
            throw new IllegalArgumentException("settings is null");
        }
        if (accessorGroupList == null) {
            throw new IllegalArgumentException("accessorGroups is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        for (Setting setting : settingList) {
            Setting.Type type = setting.getType();
            if (mSettingMap.containsKey(type)) {
                throw new RuntimeException("type is duplicated");
            }
            mSettingMap.put(type, setting);
            setting.setListener(this);
        }

        mAccessorGroups = accessorGroupList;
        for (Set<Accessor> accessorGroup : accessorGroupList) {
            for (Accessor accessor : accessorGroup) {
                Accessor.Type type = accessor.getType();
                if (mAccessorMap.containsKey(type)) {
                    throw new RuntimeException("type is duplicated");
                }
                mAccessorMap.put(type, accessor);
                accessor.setListener(this);
            }
        }

        mListener = listener;
        changeState(new IdleState());
    }

    @Override
    public StateType getStateType() {
        return mState.getStateType();
    }

    /**
     * Disposes every registered accessor and drops callbacks still queued on the handler, so none
     * of them reaches a state. It then enters NullState, which ignores all later commands.
     */
    @Override
    public void dispose() {
        Collection<Accessor> accessors = mAccessorMap.values();
        for (Accessor accessor : accessors) {
            accessor.dispose();
        }
        mHandler.removeCallbacksAndMessages(null);
        changeState(new NullState());
    }

    /**
     * Commands go straight to the current state, so their effect depends on that state, as
     * IdleState shows.
     */
    @Override
    public void turnOn() {
        mState.turnOn();
    }

    @Override
    public void search() {
        mState.search();
    }

    @Override
    public void connect(final BearerInfo info) {
        mState.connect(info);
    }

    @Override
    public void cancel() {
        mState.cancel();
    }

    /**
     * Callbacks are posted rather than handled inline. A setting or accessor that reports during
     * turnOn, search or cancel therefore does not change state inside the loop that called it.
     */
    @Override
    public void notifyTurnOnCompleted(final Setting setting, final boolean success,
            final boolean enabled) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mState.notifyTurnOnCompleted(setting, success, enabled);
            }
        });
    }

    @Override
    public void notifyBearersFound(final Accessor accessor, final List<BearerInfo> infoList) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mState.notifyBearersFound(accessor, infoList);
            }
        });
    }

    @Override
    public void notifyBearersRemovedAndFound(final Accessor accessor,
            final List<BearerInfo> removedInfoList, final List<BearerInfo> foundInfoList) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mState.notifyBearersRemovedAndFound(accessor, removedInfoList, foundInfoList);
            }
        });
    }

    @Override
    public void notifySearchCompleted(final Accessor accessor) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mState.notifySearchCompleted(accessor);
            }
        });
    }

    @Override
    public void notifyConnectCompleted(final Accessor accessor, final boolean success) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mState.notifyConnectCompleted(accessor, success);
            }
        });
    }
}
