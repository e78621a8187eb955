package app.transport;

import javax.inject.Provider;

import dagger.internal.Factory;

import java.util.concurrent.Executor;

import store.DataStore;

import settings.Settings2;

public final class ServiceFactory implements Factory<Service2> {
  private final Provider<Executor> executor;
  private final Provider<DataStore> dataSource;
  private final Provider<Config> repository;
  private final Provider<Settings2> settingsProvider;

  public ServiceFactory(Provider<Executor> executor, Provider<DataStore> dataSource, Provider<Config> repository, Provider<Settings2> settingsProvider) {
    this.executor = executor;
    this.dataSource = dataSource;
    this.repository = repository;
    this.settingsProvider = settingsProvider;
  }

  public static ServiceFactory create(
      Provider<Executor> executor, Provider<DataStore> dataSource, Provider<Config> repository, Provider<Settings2> settingsProvider) {
    return new ServiceFactory(executor, dataSource, repository, settingsProvider);
  }

  public static Service2 newInstance(Executor executor, DataStore dataSource, Config repository, Settings2 settingsProvider) {
    return new Service2(executor, dataSource, repository, settingsProvider);
  }

  @Override
  public Service2 get() {
    return newInstance(executor.get(), dataSource.get(), repository.get(), settingsProvider.get());
  }
}
