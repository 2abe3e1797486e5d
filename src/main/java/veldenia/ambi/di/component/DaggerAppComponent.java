/*
 * Builds and holds the app's dependency graph. The constructor wires the providers once, and most
 * are wrapped in DoubleCheck so each object is built at most once per component. Injecting
 * CasaApplication hands it a DispatchingAndroidInjector whose map routes Casa, MyBroadcastReceiver
 * and GcmListenerService to builders nested here. Each builder creates a subcomponent that fills
 * that one target's fields. The activity subcomponent keeps its own cached providers, so
 * per-activity objects are shared within one Casa instance. App-level objects such as the
 * Bluetooth adapter or the variant selection come from this outer instance and are shared by every
 * subcomponent.
 */
package veldenia.ambi.di.component;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;

import com.google.common.collect.ImmutableMap;

import veldenia.ambi.BroadcastHandler;
import veldenia.ambi.CasaApplication;
import veldenia.ambi.MyBroadcastReceiver;
import veldenia.ambi.di.dagger.factory.DaggerFragmentFactory;
import veldenia.ambi.di.dagger.factory.DaggerFragmentFactory_Factory;
import veldenia.ambi.di.dagger.factory.ViewModelFactory;
import veldenia.ambi.di.dagger.factory.ViewModelFactory_Factory;
import veldenia.ambi.di.dagger.module.ActivityModule;
import veldenia.ambi.di.dagger.module.ActivityModule_ProvideFragmentManagerFactory;
import veldenia.ambi.di.dagger.module.ActivityModule_ProvideLifecycleOwnerFactory;
import veldenia.ambi.di.dagger.module.ActivityModule_ProvideNfcAdapterFactory;
import veldenia.ambi.di.dagger.module.AppModule;
import veldenia.ambi.di.dagger.module.AppModule_ProvideAnalyticsTrackerFactory;
import veldenia.ambi.di.dagger.module.AppModule_ProvideBackendFactory;
import veldenia.ambi.di.dagger.module.AppModule_ProvideBluetoothAdapterFactory;
import veldenia.ambi.di.dagger.module.AppModule_ProvideBluetoothManagerFactory;
import veldenia.ambi.di.dagger.module.AppModule_ProvideConnectivityManagerFactory;
import veldenia.ambi.di.dagger.module.AppModule_ProvideLocationManagerFactory;
import veldenia.ambi.di.dagger.module.AppModule_ProvideModelBuilderFactory;
import veldenia.ambi.di.dagger.module.AppModule_ProvideModelFactory;
import veldenia.ambi.di.dagger.module.AppModule_ProvideSharedPreferencesFactory;
import veldenia.ambi.app.di.subcomponent.ActivityComponent;
import veldenia.ambi.app.di.subcomponent.ReceiverComponent;
import veldenia.ambi.app.di.subcomponent.ServiceComponent;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.bluetooth.BluetoothConnectorFactory;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.gateway.cloud.CloudConnectorFactory;
import veldenia.ambi.gateway.hue.HueConnector;
import veldenia.ambi.gateway.hue.HueConnectorFactory;
import veldenia.ambi.gcm.Gcm;
import veldenia.ambi.gcm.GcmListenerService;
import veldenia.ambi.gcm.GcmListenerService_MembersInjector;
import veldenia.ambi.gcm.Gcm_Factory;
import veldenia.ambi.iap.Iap;
import veldenia.ambi.iap.IapFactory;
import veldenia.ambi.model.DeviceVariants;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.DomainFactory;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.model.EventDispatcherFactory;
import veldenia.ambi.pages.UI;
import veldenia.ambi.pages.UiFactory;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.ui.CasaMembersInjector;
import veldenia.ambi.ui.CasaViewModel;
import veldenia.ambi.ui.CasaViewModelFactory;
import veldenia.ambi.ui.main.devices.presenter.DevicePresenter;
import veldenia.ambi.ui.main.devices.presenter.DevicePresenterFactory;
import veldenia.ambi.ui.main.devices.view.DeviceRootFragment;
import veldenia.ambi.ui.main.devices.view.DeviceRootFragmentFactory;
import veldenia.ambi.util.DocumentFolder;
import veldenia.ambi.util.DocumentFolderFactory;
import veldenia.ambi.util.PermissionChecker;
import veldenia.ambi.util.PermissionCheckerFactory;

import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication_MembersInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;

import java.util.Map;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
    /**
     * Each of these three returns a new builder bound to this component; they are the values in
     * the injector map, keyed by target class.
     */
    private Provider<ActivityComponent.Factory> activityComponentBuilderProvider;
    private Provider<ServiceComponent.Builder> serviceComponentBuilderProvider;
    private Provider<ReceiverComponent.Builder> receiverComponentBuilderProvider;
    /**
     * Wraps the instance passed to create, so factories that take a Provider can depend on the
     * application.
     */
    private Provider<CasaApplication> applicationProvider;
    private Provider<ConnectivityManager> provideConnectivityManagerProvider;
    /**
     * Holds the second create argument; only PermissionChecker in the activity subcomponent reads
     * it.
     */
    private Provider<Context> contextProvider;
    private Provider<BluetoothManager> provideBluetoothManagerProvider;
    private Provider<BluetoothAdapter> provideBluetoothAdapterProvider;
    /**
     * Maps each ViewModel class to its provider; it feeds ViewModelFactory, which is held as
     * settingsProvider and handed to Casa and DeviceRootFragment.
     */
    private Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> mapOfClassOfAndProviderOfProvider;
    private Provider<ViewModelFactory> settingsProvider;
    /**
     * Backend config, DeviceVariants and VariantSelection form a chain built lazily: the first get
     * on provideModelBuilderProvider pulls the other two, and each is built once.
     */
    private Provider<com.typesafe.config.Config> provideBackendProvider;
    private Provider<DeviceVariants> provideModelProvider;
    private Provider<DeviceVariants.VariantSelection> provideModelBuilderProvider;
    private Provider<SharedPreferences> provideSharedPreferencesProvider;
    private Provider<LocationManager> provideLocationManagerProvider;
    private Provider<com.google.android.gms.analytics.Tracker> provideAnalyticsTrackerProvider;

    /**
     * Private; instances come only from factory().create, which has already null-checked both
     * arguments.
     */
    private DaggerAppComponent(AppModule appModule, CasaApplication casaApplication, Context context) {
        initialize(appModule, casaApplication, context);
    }

    /**
     * Entry point for building the graph; returns a fresh, stateless AppComponentBuilder on each
     * call.
     */
    public static Factory factory() {
        return new AppComponentBuilder();
    }

    /**
     * Order matters because each create call reads fields assigned above it. For example, the
     * Bluetooth adapter provider needs the manager provider set first, or it would receive null.
     * Nothing is constructed here; providers run only on their first get.
     */
    private void initialize(final AppModule appModule, CasaApplication casaApplication, Context context) {
        // Passing this lets each provider create inner builder classes tied to this component.
        this.activityComponentBuilderProvider = new ActivityBuilderProvider(this);
        this.serviceComponentBuilderProvider = new ServiceBuilderProvider(this);
        this.receiverComponentBuilderProvider = new ReceiverBuilderProvider(this);
        this.applicationProvider = InstanceFactory.create(casaApplication);
        // DoubleCheck caches the first result, so every later get on this component, including
        // gets from any subcomponent, returns the same ConnectivityManager.
        this.provideConnectivityManagerProvider = DoubleCheck.provider(AppModule_ProvideConnectivityManagerFactory.create(appModule, this.applicationProvider));
        this.contextProvider = InstanceFactory.create(context);
        this.provideBluetoothManagerProvider = DoubleCheck.provider(AppModule_ProvideBluetoothManagerFactory.create(appModule, this.applicationProvider));
        this.provideBluetoothAdapterProvider = DoubleCheck.provider(AppModule_ProvideBluetoothAdapterFactory.create(appModule, this.provideBluetoothManagerProvider));
        // The size hint 2 matches the two entries, and the raw casts widen each concrete factory
        // to Provider<ViewModel>. The map is app-wide, so both view models resolve through the
        // same ViewModelFactory.
        this.mapOfClassOfAndProviderOfProvider = MapProviderFactory.<Class<? extends ViewModel>, ViewModel>builder(2).put(CasaViewModel.class, (Provider) CasaViewModelFactory.getInstance()).put(DevicePresenter.class, (Provider) DevicePresenterFactory.getInstance()).build();
        this.settingsProvider = DoubleCheck.provider(ViewModelFactory_Factory.create(this.mapOfClassOfAndProviderOfProvider));
        this.provideBackendProvider = DoubleCheck.provider(AppModule_ProvideBackendFactory.create(appModule, this.applicationProvider));
        this.provideModelProvider = DoubleCheck.provider(AppModule_ProvideModelFactory.create(appModule, this.provideBackendProvider));
        this.provideModelBuilderProvider = DoubleCheck.provider(AppModule_ProvideModelBuilderFactory.create(appModule, this.provideModelProvider));
        this.provideSharedPreferencesProvider = DoubleCheck.provider(AppModule_ProvideSharedPreferencesFactory.create(appModule, this.applicationProvider));
        this.provideLocationManagerProvider = DoubleCheck.provider(AppModule_ProvideLocationManagerFactory.create(appModule, this.applicationProvider));
        this.provideAnalyticsTrackerProvider = DoubleCheck.provider(AppModule_ProvideAnalyticsTrackerFactory.create(appModule, this.applicationProvider));
    }

    /**
     * Builds a new dispatcher on every call, from the three-entry class map and an empty
     * string-keyed map; CasaApplication gets one and so does each Casa.
     */
    private DispatchingAndroidInjector<Object> androidInjector() {
        return DispatchingAndroidInjector_Factory.newInstance(getMapOfClassOfAndProviderOfFactoryOf(), ImmutableMap.of());
    }

    /**
     * Sets the injector field declared in DaggerApplication and returns the same object.
     */
    private CasaApplication injectCasaApplication(CasaApplication casaApplication) {
        DaggerApplication_MembersInjector.injectAndroidInjector(casaApplication, androidInjector());
        return casaApplication;
    }

    // Raw casts let the typed builder providers serve as generic injector factories.
    private Map<Class<?>, Provider<AndroidInjector.Factory<?>>> getMapOfClassOfAndProviderOfFactoryOf() {
        // Holds three entries, one per injectable type; each value yields a new builder on get, so
        // every injected instance gets its own subcomponent.
        return ImmutableMap.of(Casa.class, (Provider) this.activityComponentBuilderProvider, MyBroadcastReceiver.class, (Provider) this.receiverComponentBuilderProvider, GcmListenerService.class, (Provider) this.serviceComponentBuilderProvider);
    }

    @Override
    public void inject(CasaApplication casaApplication) {
        // Delegates to the helper; the returned instance is not needed here.
        injectCasaApplication(casaApplication);
    }

    /**
     * One is created per GcmListenerService injection; it keeps no state and ignores its
     * constructor argument.
     */
    private final class ServiceComponentImpl implements ServiceComponent {
        private ServiceComponentImpl(GcmListenerService gcmListenerService) {
        }

        /**
         * Builds a new DocumentFolder per call around the app-wide cached VariantSelection, so
         * services share the selection but not the folder.
         */
        private DocumentFolder getSessionHelper() {
            return new DocumentFolder((DeviceVariants.VariantSelection) DaggerAppComponent.this.provideModelBuilderProvider.get());
        }

        private GcmListenerService injectGcmListenerService(GcmListenerService gcmListenerService) {
            GcmListenerService_MembersInjector.injectStorage(gcmListenerService, getSessionHelper());
            return gcmListenerService;
        }

        @Override
        public void inject(GcmListenerService gcmListenerService) {
            injectGcmListenerService(gcmListenerService);
        }
    }

    /**
     * Returned by ServiceBuilderProvider; it is not static, so it can reach this component's
     * providers.
     */
    final class ServiceBuilder implements ServiceComponent.Builder {
        @Override
        public ServiceComponent create(GcmListenerService gcmListenerService) {
            // A null service throws NullPointerException before any subcomponent is made.
            Preconditions.checkNotNull(gcmListenerService);
            return new ServiceComponentImpl(gcmListenerService);
        }
    }

    /**
     * Mirrors ServiceComponentImpl for the broadcast receiver: it keeps no state and ignores its
     * argument.
     */
    private final class ReceiverComponentImpl implements ReceiverComponent {
        private ReceiverComponentImpl(MyBroadcastReceiver myBroadcastReceiver) {
        }

        private DocumentFolder getSessionHelper() {
            return new DocumentFolder((DeviceVariants.VariantSelection) DaggerAppComponent.this.provideModelBuilderProvider.get());
        }

        private MyBroadcastReceiver injectMyBroadcastReceiver(MyBroadcastReceiver myBroadcastReceiver) {
            // Injection goes through BroadcastHandler.inject rather than a generated members
            // injector, and the receiver gets its own DocumentFolder.
            BroadcastHandler.inject(myBroadcastReceiver, getSessionHelper());
            return myBroadcastReceiver;
        }

        @Override
        public void inject(MyBroadcastReceiver myBroadcastReceiver) {
            injectMyBroadcastReceiver(myBroadcastReceiver);
        }
    }

    final class ReceiverBuilder implements ReceiverComponent.Builder {
        @Override
        public ReceiverComponent create(MyBroadcastReceiver myBroadcastReceiver) {
            // Rejects null with NullPointerException.
            Preconditions.checkNotNull(myBroadcastReceiver);
            return new ReceiverComponentImpl(myBroadcastReceiver);
        }
    }

    /**
     * Per-activity graph whose DoubleCheck providers cache per instance of this class. A new Casa
     * therefore gets a new Domain, Gcm, UI and connectors, while fields read through
     * DaggerAppComponent.this stay shared app-wide.
     */
    private final class ActivityComponentImpl implements ActivityComponent {
        private Provider<PermissionChecker> permissionCheckerProvider;
        private Provider<Casa> casaProvider;
        private Provider<NfcAdapter> provideNfcAdapterProvider;
        private Provider<DeviceRootFragment> deviceRootFragmentProvider;
        private Provider<Map<Class<? extends Fragment>, Provider<Fragment>>> mapOfClassOfAndProviderOfProvider;
        private Provider<DaggerFragmentFactory> fragmentFactoryProvider;
        private Provider<androidx.lifecycle.Lifecycle> provideLifecycleOwnerProvider;
        private Provider<EventDispatcher> eventDispatcherProvider;
        private Provider<DocumentFolder> documentFolderProvider;
        private Provider<Domain> domainProvider;
        private Provider<Gcm> gcmProvider;
        private Provider<Iap> iapProvider;
        private Provider<androidx.fragment.app.FragmentManager> provideFragmentManagerProvider;
        private Provider<CloudConnector> cloudConnectorProvider;
        private Provider<BluetoothConnector> bluetoothConnectorProvider;
        private Provider<HueConnector> hueConnectorProvider;
        private Provider<UI> uiProvider;

        /**
         * The ActivityModule comes from ActivityBuilder and is new for each activity.
         */
        private ActivityComponentImpl(ActivityModule activityModule, Casa casa) {
            initialize(activityModule, casa);
        }

        /**
         * The outer ordering rule holds here too: casaProvider and provideLifecycleOwnerProvider
         * must be set before the providers that take them.
         */
        private void initialize(ActivityModule activityModule, Casa casa) {
            this.permissionCheckerProvider = DoubleCheck.provider(PermissionCheckerFactory.create(DaggerAppComponent.this.contextProvider));
            this.casaProvider = InstanceFactory.create(casa);
            this.provideNfcAdapterProvider = DoubleCheck.provider(ActivityModule_ProvideNfcAdapterFactory.create(activityModule, this.casaProvider));
            // Not wrapped in DoubleCheck, so this component does not cache fragments; any caching
            // is up to DeviceRootFragmentFactory.
            this.deviceRootFragmentProvider = DeviceRootFragmentFactory.create(DaggerAppComponent.this.settingsProvider);
            // Single-entry map feeding DaggerFragmentFactory, which Casa receives through
            // injectModelListener.
            this.mapOfClassOfAndProviderOfProvider = MapProviderFactory.<Class<? extends Fragment>, Fragment>builder(1).put(DeviceRootFragment.class, (Provider) this.deviceRootFragmentProvider).build();
            this.fragmentFactoryProvider = DoubleCheck.provider(DaggerFragmentFactory_Factory.create(this.mapOfClassOfAndProviderOfProvider));
            this.provideLifecycleOwnerProvider = DoubleCheck.provider(ActivityModule_ProvideLifecycleOwnerFactory.create(activityModule, this.casaProvider));
            // Domain takes this cached dispatcher, so Domain and Casa see the same
            // EventDispatcher.
            this.eventDispatcherProvider = DoubleCheck.provider(EventDispatcherFactory.create(this.provideLifecycleOwnerProvider, this.casaProvider));
            // Also uncached here; Domain and Gcm each call get, so whether they share a
            // DocumentFolder depends on DocumentFolderFactory.
            this.documentFolderProvider = DocumentFolderFactory.create(DaggerAppComponent.this.provideModelBuilderProvider);
            this.domainProvider = DoubleCheck.provider(DomainFactory.create(this.provideLifecycleOwnerProvider, this.casaProvider, this.documentFolderProvider, this.eventDispatcherProvider));
            this.gcmProvider = DoubleCheck.provider(Gcm_Factory.create(this.provideLifecycleOwnerProvider, this.casaProvider, this.domainProvider, this.documentFolderProvider));
            this.iapProvider = DoubleCheck.provider(IapFactory.create(this.provideLifecycleOwnerProvider, this.casaProvider, this.domainProvider));
            this.provideFragmentManagerProvider = DoubleCheck.provider(ActivityModule_ProvideFragmentManagerFactory.create(activityModule, this.casaProvider));
            this.cloudConnectorProvider = DoubleCheck.provider(CloudConnectorFactory.create(this.provideLifecycleOwnerProvider, this.casaProvider, DaggerAppComponent.this.provideBluetoothAdapterProvider, DaggerAppComponent.this.provideConnectivityManagerProvider, this.domainProvider));
            this.bluetoothConnectorProvider = DoubleCheck.provider(BluetoothConnectorFactory.create(this.provideLifecycleOwnerProvider, this.casaProvider, DaggerAppComponent.this.provideLocationManagerProvider, DaggerAppComponent.this.provideBluetoothAdapterProvider, this.domainProvider));
            this.hueConnectorProvider = DoubleCheck.provider(HueConnectorFactory.create(this.provideLifecycleOwnerProvider, this.domainProvider, DaggerAppComponent.this.provideModelBuilderProvider));
            // The first get on uiProvider also builds Gcm, Domain and the three connectors. Later
            // gets on those providers return the same cached objects.
            this.uiProvider = DoubleCheck.provider(UiFactory.create(this.provideLifecycleOwnerProvider, this.casaProvider, this.provideFragmentManagerProvider, DaggerAppComponent.this.provideSharedPreferencesProvider, this.gcmProvider, this.domainProvider, this.cloudConnectorProvider, this.bluetoothConnectorProvider, this.hueConnectorProvider, DaggerAppComponent.this.provideAnalyticsTrackerProvider));
        }

        /**
         * Each get on a DoubleCheck provider either builds the value or returns the cached one.
         * For example, by the time injectDomain runs, Domain already exists from building Gcm, Iap
         * and UI, so Casa's domain field is the same object UI holds.
         */
        private Casa injectCasa(Casa casa) {
            // Casa gets its own dispatcher, built from the same three-entry map.
            CasaMembersInjector.injectInjectorHelper(casa, DaggerAppComponent.this.androidInjector());
            CasaMembersInjector.injectConnectivityManager(casa, (ConnectivityManager) DaggerAppComponent.this.provideConnectivityManagerProvider.get());
            CasaMembersInjector.injectUtil(casa, this.permissionCheckerProvider.get());
            CasaMembersInjector.injectBluetoothAdapter(casa, (BluetoothAdapter) DaggerAppComponent.this.provideBluetoothAdapterProvider.get());
            // The NFC adapter is cached per activity, unlike the app-wide Bluetooth adapter above.
            CasaMembersInjector.injectNfcAdapter(casa, this.provideNfcAdapterProvider.get());
            CasaMembersInjector.injectSessionStore(casa, (ViewModelFactory) DaggerAppComponent.this.settingsProvider.get());
            CasaMembersInjector.injectModelListener(casa, this.fragmentFactoryProvider.get());
            CasaMembersInjector.injectEventDispatcher(casa, this.eventDispatcherProvider.get());
            CasaMembersInjector.injectModel(casa, (DeviceVariants) DaggerAppComponent.this.provideModelProvider.get());
            CasaMembersInjector.injectVariantSelection(casa, (DeviceVariants.VariantSelection) DaggerAppComponent.this.provideModelBuilderProvider.get());
            CasaMembersInjector.injectGcm(casa, this.gcmProvider.get());
            CasaMembersInjector.injectIap(casa, this.iapProvider.get());
            CasaMembersInjector.injectUi(casa, this.uiProvider.get());
            CasaMembersInjector.injectDomain(casa, this.domainProvider.get());
            CasaMembersInjector.injectBluetoothConnector(casa, this.bluetoothConnectorProvider.get());
            CasaMembersInjector.injectCloudConnector(casa, this.cloudConnectorProvider.get());
            CasaMembersInjector.injectHueConnector(casa, this.hueConnectorProvider.get());
            return casa;
        }

        @Override
        public void inject(Casa casa) {
            injectCasa(casa);
        }
    }

    /**
     * Each create makes a new ActivityComponentImpl with a fresh ActivityModule, so nothing from a
     * previous Casa is reused.
     */
    final class ActivityBuilder implements ActivityComponent.Factory {
        @Override
        public ActivityComponent create(Casa casa) {
            Preconditions.checkNotNull(casa);
            return new ActivityComponentImpl(new ActivityModule(), casa);
        }
    }

    /**
     * Static and stateless; factory() returns a new one each time.
     */
    private static final class AppComponentBuilder implements Factory {
        private AppComponentBuilder() {
        }

        @Override
        public AppComponent create(CasaApplication casaApplication, Context context) {
            // Both arguments must be non-null; a null one throws NullPointerException before any
            // provider is created.
            Preconditions.checkNotNull(casaApplication);
            Preconditions.checkNotNull(context);
            return new DaggerAppComponent(new AppModule(), casaApplication, context);
        }
    }
}
