package app.transport;

import java.util.concurrent.Executor;

import settings.Settings;

import store.DataStore;

public final class Service {
  private final Executor executor;
  private final DataStore dataSource;
  private final Config repository;
  private final Settings settings;

  Service(Executor executor, DataStore dataSource, Config repository, Settings settings) {
    this.executor = executor;
    this.dataSource = dataSource;
    this.repository = repository;
    this.settings = settings;
  }
}
