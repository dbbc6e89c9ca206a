package unnamed;

/**
 * Opens the bookmaker screen for the listener's prono match.
 */
class BookmakerLinkRunnable implements Runnable {
    final BookmakerLinkClickListener listener;

    BookmakerLinkRunnable(BookmakerLinkClickListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void run() {
        AppConfig.getInstance().getNavigator().showBookmakerMatch(this.listener.pronoItem.matchId);
    }
}
