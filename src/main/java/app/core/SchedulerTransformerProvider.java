/*
 * Supplies a reusable Rx transformer; DEFAULT runs upstream work on the io scheduler and delivers
 * emissions on the Android main thread.
 */
package app.core;

public interface SchedulerTransformerProvider {

  SchedulerTransformerProvider DEFAULT = new SchedulerTransformerProvider() {
    @Override
    public <T> rx.Observable.Transformer<T, T> getTransformer() {
      return new rx.Observable.Transformer<T, T>() {
        @Override
        public rx.Observable<T> call(rx.Observable<T> upstream) {
          // subscribeOn picks where work runs, observeOn where results arrive.
          return upstream
              .subscribeOn(rx.schedulers.Schedulers.io())
              .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
        }
      };
    }
  };

  <T> rx.Observable.Transformer<T, T> getTransformer();
}
