// Stand-in server (not Paper): service registrations, highest priority first.
package standin.server;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

public class StandInServicesManager implements ServicesManager {
    private final List<RegisteredServiceProvider<?>> registrations = new CopyOnWriteArrayList<>();

    /**
     * No ServiceRegisterEvent is fired, unlike Bukkit.
     */
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        registrations.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    /**
     * No ServiceUnregisterEvent is fired either.
     */
    public void unregister(Class<?> service, Object provider) {
        registrations.removeIf(r -> r.getService() == service && r.getProvider() == provider);
    }

    void unregisterAll(Plugin plugin) {
        registrations.removeIf(r -> r.getPlugin() == plugin);
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) registrations.stream().filter(r -> r.getService() == service)
                .max(Comparator.comparing(RegisteredServiceProvider::getPriority)).orElse(null);
    }
}
