package belsavo.belsavo;

/**
 * The states LoadingActivity.switchUI shows.
 */
public enum UI {
    SEARCHING, NOWIFI, TIMEOUT
}
