package app.transport;

import java.util.concurrent.Executor;

import settings.Settings2;

import store.DataStore;

public final class Service2 {
  private final Executor executor;
  private final DataStore dataSource;
  private final Config repository;
  private final Settings2 settings;

  Service2(Executor executor, DataStore dataSource, Config repository, Settings2 settings) {
    this.executor = executor;
    this.dataSource = dataSource;
    this.repository = repository;
    this.settings = settings;
  }
}
