package com.sonyericsson.extras.liveware.devicesearch.bearer;

import android.util.Pair;

import java.util.List;
import java.util.Set;

/**
 * The interface for generating {@link Accessor} and controlling the any states for
 * search, searchAndConnect, and turnOnAndConnect.
 */
public interface BearerController {

    /**
     * The enumeration of states to be used in {@link BearerController}.
     */
    enum StateType {
        /**
         * NULL means initialize has not been called, so search does nothing. The CANCELING_*
         * states last from cancel() until the underlying work reports back, and then the state
         * becomes IDLE without a notification. While in CANCELING_SEARCH, accessor notifications
         * are still accepted; once IDLE they are ignored. Calling search from SEARCHING,
         * CONNECTING or CANCELING_CONNECT cancels first and then searches. From CANCELING_TURN_ON
         * or CANCELING_SEARCH it waits for the pending completion before searching. From
         * TURNING_ON only the turn-on runs, and SEARCHING and CONNECTING cannot occur meanwhile.
         */
        NULL, IDLE, TURNING_ON, SEARCHING, CONNECTING, CANCELING_TURN_ON, CANCELING_SEARCH, CANCELING_CONNECT,
    }

    /**
     * The enumeration of controller completed types to be used in {@link BearerController}.
     */
    enum CompletedType {
        /**
         * notifyTurnOnCompleted and notifyConnectCompleted carry one of these values. A turn-on
         * that ends CANCELED never leads to a search. After SUCCEEDED or FAILED, Accessor.search()
         * is called only if every Setting returned TURNED_ON. When a Setting reports false, the
         * turn-on results list holds that same value.
         */
        SUCCEEDED, FAILED, CANCELED,
    }

    /**
     * The listener of {@link BearerController}.
     */
    interface Listener {
        /**
         * Notified turn on completed.
         *
         * @param completedType
         *            The complete type
         * @param turnOnResults
         *            The turn on reasults.
         */
        void notifyTurnOnCompleted(CompletedType completedType, List<Pair<Boolean, Boolean>> turnOnResults);

        /**
         * Notified search completed.
         */
        void notifySearchCompleted();

        /**
         * Notified bearers found.
         *
         * @param bearerInfos
         *            The bearers.
         */
        void notifyBearersFound(List<BearerInfo> bearerInfos);

        /**
         * Notified bearers removed and found.
         *
         * @param removedBearerInfos
         *            The removed bearers.
         * @param foundBearerInfos
         *            The found bearers.
         */
        void notifyBearersRemovedAndFound(List<BearerInfo> removedBearerInfos, List<BearerInfo> foundBearerInfos);

        /**
         * Notified connect completed.
         *
         * @param completedType
         *            The complete type.
         */
        void notifyConnectCompleted(CompletedType completedType);
    }

    /**
     * Initialize this instance. This method also contain initialzing
     * {@link Accessor}s and {@link Setting}s.
     *
     * @param settings
     *            The settings to be used BearerController initializing.
     * @param accessorSets
     *            The accessorSets to be used BearerController initializing.
     * @param listener
     *            The listener to be {@link BearerController.Listener}.
     */
    void initialize(List<Setting> settings, List<Set<Accessor>> accessorSets, Listener listener);

    /**
     * Searches such as TV again from the beginning. First, call
     * notifySearchCompleted if canceled or searched and the devices not be
     * changed, notifyBearersFound called if the devices be added, or
     * notifyBearersRemovedAndFound called if the devices be changed.
     * <p/>
     * Precondition:
     * <ul>
     * <li> The {@link #initialize(List, List, BearerController.Listener)} call</li>
     * <li> State transition: IDLE -> SEARCHING</li>
     * </ul>
     * 但し、現在の状態によって以下のように振る舞う：
     * <p/>
     * {@link StateType#NULL}の場合、PreConditionを満たさないため、処理は実行しない。
     * <p/>
     * {@link StateType#IDLE}の場合、正しく処理を順次実行する。
     * <p/>
     * {@link StateType#TURNING_ON}の場合、turnOnのみが実行される。他の状態
     * {@link StateType#SEARCHING}、{@link StateType#CONNECTING}は発生しない。<br/>
     * {@link StateType#TURNING_ON}から
     * {@link BearerController.CompletedType#CANCELED}の状態になっている場合、処理を実行しない。<br/>
     * {@link StateType#TURNING_ON}から
     * {@link BearerController.CompletedType#SUCCEEDED}、
     * {@link BearerController.CompletedType#FAILED}の状態になっている場合でも、
     * {@link Setting}が全て{@link Setting.Type#TURNED_ON} を返した場合のみ、
     * {@link Accessor#search()}がコールされる。
     * <p/>
     * {@link StateType#SEARCHING}の場合、キャンセル後、searchを実行する。<br/>
     * {@link StateType#CONNECTING}の場合、キャンセル後、searchを実行する。<br/>
     * {@link StateType#CANCELING_TURN_ON}の場合、キャンセルされた後に、
     * turnOn完了通知を受けたら、searchを実行する。
     * <p/>
     * {@link StateType#CANCELING_SEARCH}の場合、キャンセルされた後に、
     * search完了通知を受けたら、searchを実行する。<br/>
     * {@link StateType#CANCELING_CONNECT}の場合、キャンセル後、searchを実行する。
     * <p/>
     * sequence:
     * <p/>
     * まず、{@link #cancel()}を実行する。これにより、現在進行中の処理は一旦停止する。
     * <p/>
     * notifyBearersRemovedAndFound, notifyBearersFound, notifySearchCompletedのどれかが実行される。<br/>
     * notifySearchCompletedは以下のパターンで実行される：
     * <ul>
     * <li>索中にcancelされた場合のcancel完了時のnotifySearchCompleted</li>
     * <li>
     * PreConditionのturnOn, cancelTurnOn, or cancelAddConnectからsearchを実行する場合、
     * それ以外のcancel完了時にはnotifySearchCompletedは呼ばれないが、
     * このメソッドはcancel完了時にnotifySearchCompletedをコールし、
     * searchを実行する。</li>
     */
    void search();

    /**
     * Turns on this instance such as Wi-Fi.
     * <p/>
     * The Wi-Fi ON. If succeed Wi-Fi enabled return true, it turns on of the
     * DIAL multi screen. notifyTurnOnCompleted call can be later depending on
     * the time taken to set up. When a device is found at his mDNS is
     * notifyBearersFound called. If no device is found when the period have
     * elapsed timeout occurs. If the specified type Setting return false when
     * notifyTurnOnCompleted to return an array including the same value as
     * results. Precondition:
     * {@link #initialize(List, List, BearerController.Listener)} 
     * call State
     * transition: IDLE -> TURNING_ON
     */
    void turnOn();

    /**
     * Connect to the bearer.
     * <p/>
     * Precondition:
     * <ul>
     * <li> The {@link #initialize(List, List, BearerController.Listener)} call</li>
     * <li> State transition: IDLE -> CONNECTING</li>
     * </ul>
     *
     * @param bearerInfo
     *            The bearer to be connected.
     */
    void connect(BearerInfo bearerInfo);

    /**
     * Stops any operations. Cancel call can stop the search, stop connecting it.
     * 
     * State transition:ごとの振る舞いは以下である <xxx -> IDLE 完了通知は行わない。
     * 
     * State transition: TURNING_ON -> CANCELING_TURN_ON
     * {@link StateType#TURNING_ON}から{@link StateType#CANCELING_TURN_ON}に遷移する。<br.>
     * 通知までにタイムラグが発生する(ネットワークONを処理しているため)。<br>
     * その間、{@link #getStateType()}は{@link StateType#CANCELING_TURN_ON}型を返す。
     * 
     * State transition: SEARCHING -> CANCELING_SEARCH
     * {@link StateType#SEARCHING}から{@link StateType#CANCELING_SEARCH}に遷移する。<br/>
     * 通知までにタイムラグが発生する可能性がある(Accessorの実装による)。<br/>
     * その間、{@link #getStateType()}は{@link StateType#CANCELING_SEARCH}
     * 型を返す。イベントは通知されない。<br/>
     * 但し{@link #getStateType()}は{@link StateType#CANCELING_SEARCH}型を
     * 返すが、{@link Accessor}からの通知は受け付ける。<br/>
     * 一方、{@link #getStateType()}が{@link StateType#IDLE}を返したならば、
     * {@link Accessor}からの通知は受け付けなくなる。<br/>
     * 
     * State transition: CONNECTING -> CANCELING_CONNECT
     * {@link StateType#CONNECTING}から{@link StateType#CANCELING_CONNECT}に遷移する。<br/>
     * 通知までにタイムラグが発生する可能性がある(Accessorの実装による)。<br/>
     * その間、{@link #getStateType()}は{@link StateType#CANCELING_CONNECT}
     * 型を返す。イベントは通知されない。
     */
    void cancel();

    /**
     * Dispose all instances. If this instance has been disposed then you cannot use it any longer.
     * This method also contain {@link Accessor}s and {@link Setting}s disposing.
     */
    void dispose();

    /**
     * Return the type of this instance. This state is changed along the operations.
     *
     * @return The state type of StateType enum.
     */
    StateType getStateType();
}
