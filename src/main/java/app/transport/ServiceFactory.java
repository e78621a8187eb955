/*
 * Dagger factory that builds a Service from four injected providers.
 */
package app.transport;

import javax.inject.Provider;

import dagger.internal.Factory;

import java.util.concurrent.Executor;

import store.DataStore;

import settings.Settings;

public final class ServiceFactory implements Factory<Service> {
  private final Provider<Executor> executor;
  private final Provider<DataStore> dataSource;
  private final Provider<Config> repository;
  private final Provider<Settings> settingsProvider;

  public ServiceFactory(Provider<Executor> executor, Provider<DataStore> dataSource, Provider<Config> repository, Provider<Settings> settingsProvider) {
    this.executor = executor;
    this.dataSource = dataSource;
    this.repository = repository;
    this.settingsProvider = settingsProvider;
  }

  public static ServiceFactory create(
      Provider<Executor> executor, Provider<DataStore> dataSource, Provider<Config> repository, Provider<Settings> settingsProvider) {
    return new ServiceFactory(executor, dataSource, repository, settingsProvider);
  }

  /**
   * Builds from ready values; arguments are passed in the Service constructor's order: executor,
   * data store, config, settings.
   */
  public static Service newInstance(Executor executor, DataStore dataSource, Config repository, Settings settingsProvider) {
    return new Service(executor, dataSource, repository, settingsProvider);
  }

  @Override
  public Service get() {
    return newInstance(executor.get(), dataSource.get(), repository.get(), settingsProvider.get());
  }
}
