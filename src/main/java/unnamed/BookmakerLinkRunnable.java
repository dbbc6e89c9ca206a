package unnamed;

/**
 * Opens the players' pronos dialog (RecommendedPronosDialogFragment) for the listener's prono match.
 */
class BookmakerLinkRunnable implements Runnable {
    final BookmakerLinkClickListener listener;

    BookmakerLinkRunnable(BookmakerLinkClickListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void run() {
        AnalyticsManager.getInstance().mainActivity.showSectionFragment(this.listener.pronoItem.matchId);
    }
}
