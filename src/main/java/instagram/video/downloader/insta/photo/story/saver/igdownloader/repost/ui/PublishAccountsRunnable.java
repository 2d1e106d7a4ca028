/*
 * Lets a reorder task publish its results on the main thread, where AccountReorderTask posts it
 * once the new order is saved.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui;

public final class PublishAccountsRunnable implements Runnable {
            public final AccountTrayAdapter.AccountReorderTask task;
            public final int endIndex;

            public PublishAccountsRunnable(final AccountTrayAdapter.AccountReorderTask task, final int endIndex) {
                this.task = task;
                this.endIndex = endIndex;
            }

            @Override
            public final void run() {
                // endIndex is the tray size the task saw, so every account after the placeholder
                // is published.
                task.publishAccounts(endIndex);
            }
        }
