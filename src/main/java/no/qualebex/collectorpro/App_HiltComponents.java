/*
 * Declares the Hilt component tree that Dagger builds the app's object graph from. SingletonC is
 * the root component. Each nested module names one child component and binds Hilt's generic
 * builder type for it to that child's Builder. Through those modules the tree runs from SingletonC
 * to ActivityRetainedC and ServiceC, from ActivityRetainedC to ActivityC and ViewModelC, from
 * ActivityC to FragmentC and ViewC, and from FragmentC to ViewWithFragmentC. The injector
 * interfaces that each component extends place the inject methods for the app's activities,
 * fragments and services on the component whose lifetime matches them.
 */
package no.qualebex.collectorpro;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

import no.qualebex.collectorpro.di.ApiModule;
import no.qualebex.collectorpro.domain.SendUserDeviceDataJobIntentService_GeneratedInjector;
import no.qualebex.collectorpro.domain.datasync.nvdb.RoadDbDownloaderService_GeneratedInjector;
import no.qualebex.collectorpro.domain.datasync.nvdb.RoadDbUpdateIntentService_GeneratedInjector;
import no.qualebex.collectorpro.domain.datasync.workorder.WorkOrderIntentService_GeneratedInjector;
import no.qualebex.collectorpro.domain.workday.GpsTrailService_GeneratedInjector;
import no.qualebex.collectorpro.domain.workday.TripLocationService_GeneratedInjector;
import no.qualebex.collectorpro.pushnotification.FcmService_GeneratedInjector;
import no.qualebex.collectorpro.pushnotification.SendFcmTokenService_GeneratedInjector;
import no.qualebex.collectorpro.ui.carlogin.CarLoginActivity_GeneratedInjector;
import no.qualebex.collectorpro.ui.datafields.subactivities.nvdb.NvdbObjectSelectorActivity_GeneratedInjector;
import no.qualebex.collectorpro.ui.dialogs.CarStatusDialogFragment_GeneratedInjector;
import no.qualebex.collectorpro.ui.dialogs.ChangeStatusDialogFragment_GeneratedInjector;
import no.qualebex.collectorpro.ui.dialogs.activitydialogs.ActivityShortcutActivityDialog_GeneratedInjector;
import no.qualebex.collectorpro.ui.dialogs.activitydialogs.LogOutActivityDialog_GeneratedInjector;
import no.qualebex.collectorpro.ui.home.HomeActivity_GeneratedInjector;
import no.qualebex.collectorpro.ui.login.LoginActivity_GeneratedInjector;
import no.qualebex.collectorpro.ui.map.MapActivity_GeneratedInjector;
import no.qualebex.collectorpro.ui.map.lookups.SearchDatafieldActivity_GeneratedInjector;
import no.qualebex.collectorpro.ui.objectdb.ObjectDbMenuActivity_GeneratedInjector;
import no.qualebex.collectorpro.ui.preferences.DownloadObjectDbActivity_GeneratedInjector;
import no.qualebex.collectorpro.ui.preferences.ManualUploadActivity_GeneratedInjector;
import no.qualebex.collectorpro.ui.registration.QuickRegistrationActivity_GeneratedInjector;
import no.qualebex.collectorpro.ui.registration.RegistrationActivity_GeneratedInjector;
import no.qualebex.collectorpro.ui.workeractivities.WorkerActivitiesActivity_GeneratedInjector;
import no.qualebex.collectorpro.ui.workeractivities.WorkerActivityDisplayActivity_GeneratedInjector;
import no.qualebex.collectorpro.ui.workorder.AllWorkOrdersListActivity_GeneratedInjector;
import no.qualebex.collectorpro.ui.workorder.WorkOrderActivity_GeneratedInjector;
import no.qualebex.collectorpro.ui.workorder.WorkOrderListActivity_GeneratedInjector;
import no.qualebex.collectorpro.ui.workorder.WorkOrderPreviewActivity_GeneratedInjector;

public final class App_HiltComponents {

    /**
     * Activity-level component whose inject methods cover every activity listed here, including
     * the classes under the dialogs package, which are injected here as activities and not as
     * fragments. FragmentCBuilderModule and ViewCBuilderModule make FragmentC and ViewC its
     * children. The two builder entry points let Hilt's fragment and view managers reach those
     * builders from an activity's component.
     */
    @Subcomponent(modules = {FragmentCBuilderModule.class, ViewCBuilderModule.class, HiltWrapper_ActivityModule.class, HiltWrapper_DefaultViewModelFactories_ActivityModule.class})
    public static abstract class ActivityC implements ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent, CarLoginActivity_GeneratedInjector, NvdbObjectSelectorActivity_GeneratedInjector, ActivityShortcutActivityDialog_GeneratedInjector, LogOutActivityDialog_GeneratedInjector, HomeActivity_GeneratedInjector, LoginActivity_GeneratedInjector, MapActivity_GeneratedInjector, SearchDatafieldActivity_GeneratedInjector, ObjectDbMenuActivity_GeneratedInjector, DownloadObjectDbActivity_GeneratedInjector, ManualUploadActivity_GeneratedInjector, QuickRegistrationActivity_GeneratedInjector, RegistrationActivity_GeneratedInjector, WorkerActivitiesActivity_GeneratedInjector, WorkerActivityDisplayActivity_GeneratedInjector, AllWorkOrdersListActivity_GeneratedInjector, WorkOrderActivity_GeneratedInjector, WorkOrderListActivity_GeneratedInjector, WorkOrderPreviewActivity_GeneratedInjector {
        // Extends Hilt's ActivityComponentBuilder so that the binding in ActivityCBuilderModule
        // can hand this builder out under the generic type.
        @Subcomponent.Builder
        interface Builder extends ActivityComponentBuilder {
        }
    }

    /**
     * Sits between the singleton root and each activity. Hilt keeps this component for the
     * retained activity lifetime, which spans configuration changes. ActivityCBuilderModule and
     * ViewModelCBuilderModule make ActivityC and ViewModelC its children, so both see its
     * bindings. The lifecycle and SavedStateHandle modules add the retained-lifecycle and
     * saved-state bindings.
     */
    @Subcomponent(modules = {ActivityCBuilderModule.class, ViewModelCBuilderModule.class, HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class, HiltWrapper_SavedStateHandleModule.class})
    public static abstract class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ActivityRetainedComponentBuilder {
        }
    }

    /**
     * Fragment-level child of ActivityC that can inject only the two dialog fragments whose
     * injector interfaces it extends. ViewWithFragmentCBuilderModule gives it ViewWithFragmentC as
     * a child for views attached to a fragment.
     */
    @Subcomponent(modules = {ViewWithFragmentCBuilderModule.class})
    public static abstract class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent, CarStatusDialogFragment_GeneratedInjector, ChangeStatusDialogFragment_GeneratedInjector {
        @Subcomponent.Builder
        interface Builder extends FragmentComponentBuilder {
        }
    }

    @Component(modules = {ApiModule.class, ActivityRetainedCBuilderModule.class, ServiceCBuilderModule.class, ApplicationContextModule.class, CheckQueueAndStoppedServicesWorker_HiltModule.class, HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class, HiltWrapper_WorkerFactoryModule.class})
    @Singleton
    public static abstract class SingletonC implements FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent, App_GeneratedInjector {
    }

    /**
     * Service-level child of SingletonC, reached through ServiceCBuilderModule. Its inject methods
     * cover the eight services listed, and it lists no modules of its own.
     */
    @Subcomponent
    public static abstract class ServiceC implements ServiceComponent, GeneratedComponent, SendUserDeviceDataJobIntentService_GeneratedInjector, RoadDbDownloaderService_GeneratedInjector, RoadDbUpdateIntentService_GeneratedInjector, WorkOrderIntentService_GeneratedInjector, GpsTrailService_GeneratedInjector, TripLocationService_GeneratedInjector, FcmService_GeneratedInjector, SendFcmTokenService_GeneratedInjector {
        @Subcomponent.Builder
        interface Builder extends ServiceComponentBuilder {
        }
    }

    /**
     * View-level child of ActivityC for views not tied to a fragment; it injects no app classes
     * and lists no modules.
     */
    @Subcomponent
    public static abstract class ViewC implements ViewComponent, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ViewComponentBuilder {
        }
    }

    /**
     * Child of ActivityRetainedC that HiltViewModelFactory uses when creating view models. The
     * ViewModelFactoriesEntryPoint lets that factory read the view-model bindings from this
     * component.
     */
    @Subcomponent(modules = {HiltWrapper_HiltViewModelFactory_ViewModelModule.class})
    public static abstract class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ViewModelComponentBuilder {
        }
    }

    /**
     * Child of FragmentC for views created inside a fragment, so such views can see fragment-level
     * bindings; it injects no app classes.
     */
    @Subcomponent
    public static abstract class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ViewWithFragmentComponentBuilder {
        }
    }

    @Module(subcomponents = {ViewWithFragmentC.class})
    interface ViewWithFragmentCBuilderModule {
        @Binds
        ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
    }

    /**
     * Listed by ActivityC, so a fragment's component is created from its activity's component.
     */
    @Module(subcomponents = {FragmentC.class})
    interface FragmentCBuilderModule {
        @Binds
        FragmentComponentBuilder bind(FragmentC.Builder builder);
    }

    /**
     * Listed by ActivityC, alongside FragmentCBuilderModule.
     */
    @Module(subcomponents = {ViewC.class})
    interface ViewCBuilderModule {
        @Binds
        ViewComponentBuilder bind(ViewC.Builder builder);
    }

    /**
     * Listed by ActivityRetainedC, so view-model components are created from the retained
     * component rather than from ActivityC.
     */
    @Module(subcomponents = {ViewModelC.class})
    interface ViewModelCBuilderModule {
        @Binds
        ViewModelComponentBuilder bind(ViewModelC.Builder builder);
    }

    /**
     * Listed by ActivityRetainedC, so each activity component is created from the retained
     * component.
     */
    @Module(subcomponents = {ActivityC.class})
    interface ActivityCBuilderModule {
        @Binds
        ActivityComponentBuilder bind(ActivityC.Builder builder);
    }

    /**
     * Listed by SingletonC; it is the only link from the root to the activity branch.
     */
    @Module(subcomponents = {ActivityRetainedC.class})
    interface ActivityRetainedCBuilderModule {
        @Binds
        ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
    }

    /**
     * Listed by SingletonC, so services hang directly off the root.
     */
    @Module(subcomponents = {ServiceC.class})
    interface ServiceCBuilderModule {
        @Binds
        ServiceComponentBuilder bind(ServiceC.Builder builder);
    }

    /**
     * The class holds only nested declarations, and the private constructor blocks instances of
     * it.
     */
    private App_HiltComponents() {
    }
}
