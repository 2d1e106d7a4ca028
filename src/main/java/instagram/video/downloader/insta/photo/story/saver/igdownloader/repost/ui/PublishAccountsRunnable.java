package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui;

/**
 * Posted to the main looper so that publishAccounts, which calls LiveData.setValue, runs on the
 * main thread.
 */
public final class PublishAccountsRunnable implements Runnable {
            public final AccountTrayAdapter.AccountReorderTask task;
            public final int position;

            public PublishAccountsRunnable(final AccountTrayAdapter.AccountReorderTask task, final int position) {
                this.task = task;
                this.position = position;
            }

            @Override
            public final void run() {
                task.publishAccounts(position);
            }
        }
