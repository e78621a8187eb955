package app.core;

public interface SchedulerTransformerProvider {

  SchedulerTransformerProvider DEFAULT = new SchedulerTransformerProvider() {
    @Override
    public <T> t8.a_2.i_2<T, T> getTransformer() {
      return new t8.a_2.i_2<T, T>() {
        @Override
        public t8.a_2<T> a(t8.a_2<T> upstream) {
          return upstream
              .z(rx.schedulers.e_2.c())
              .u(v8.a_2.a());
        }
      };
    }
  };

  <T> t8.a_2.i_2<T, T> getTransformer();
}
