// Stand-in for the LuckPerms plug-in, whose implementation no registry serves (its API is served and used as it
// is): users and their nodes live in memory, behind proxies of the API's interfaces that answer only the members
// ValvoDex calls. Its command: "lp user NAME info".
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilder;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

final class LuckPermsStandin extends JavaPlugin implements CommandExecutor {
    private static final String GROUP = "group.";
    /** Node keys by user; a group is the key "group.NAME", as LuckPerms stores it. */
    private final Map<UUID, Set<String>> users = new ConcurrentHashMap<>();

    @Override public void onEnable() {
        // Only LuckPermsProvider receives the API; the real plug-in also registers it with
        // Bukkit's services manager.
        provider("register", proxy(LuckPerms.class, (name, args) -> switch (name) {
            case "getUserManager" -> proxy(UserManager.class, this::userManager);
            case "getNodeBuilderRegistry" -> proxy(NodeBuilderRegistry.class, (n, a) -> switch (n) {
                case "forKey" -> builder(NodeBuilder.class, (String) a[0]);
                case "forInheritance" -> builder(InheritanceNode.Builder.class, null);
                default -> unsupported(n);
            });
            default -> unsupported(name);
        }));
    }

    @Override public void onDisable() {
        provider("unregister");
    }

    /** LuckPermsProvider's register and unregister are package-private: the real plug-in's loader reaches them too. */
    private static void provider(String method, Object... args) {
        try {
            Method m = Arrays.stream(LuckPermsProvider.class.getDeclaredMethods())
                    .filter(candidate -> candidate.getName().equals(method)).findFirst().orElseThrow();
            m.setAccessible(true);
            m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object userManager(String name, Object[] args) {
        return switch (name) {
            case "loadUser" -> completed(user((UUID) args[0]));
            // Edits already sit in the in-memory set, so saving writes nothing, where LuckPerms
            // writes the user to its storage.
            case "saveUser" -> completed(null);
            default -> unsupported(name);
        };
    }

    /**
     * LuckPerms runs what is chained on its futures on threads of its own; here that is the
     * server's async worker, so the console waits for it and the edits land in order.
     */
    private <T> CompletableFuture<T> completed(T value) {
        CompletableFuture<T> future = new CompletableFuture<>() {
            @Override public Executor defaultExecutor() {
                return task -> getServer().getScheduler().runTaskAsynchronously(LuckPermsStandin.this, task);
            }
        };
        future.complete(value);
        return future;
    }

    /** A user new to LuckPerms is in the default group. */
    @SuppressWarnings("unchecked")
    private User user(UUID id) {
        Set<String> keys = users.computeIfAbsent(id, key -> {
            Set<String> fresh = ConcurrentHashMap.newKeySet();
            fresh.add(GROUP + "default");
            return fresh;
        });
        NodeMap data = proxy(NodeMap.class, (name, args) -> switch (name) {
            // Nodes are matched by key alone, ignoring value, contexts and expiry, which LuckPerms
            // also compares.
            case "add" -> keys.add(((Node) args[0]).getKey()) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS;
            case "remove" -> keys.remove(((Node) args[0]).getKey()) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
            case "clear" -> {
                keys.removeIf(key -> ((Predicate<Node>) args[0]).test(node(key)));
                yield null;
            }
            default -> unsupported(name);
        });
        return proxy(User.class, (name, args) -> switch (name) {
            case "getUniqueId" -> id;
            case "data" -> data;
            default -> unsupported(name);
        });
    }

    private static <B> B builder(Class<B> type, String key) {
        return proxy(type, (name, args) -> switch (name) {
            case "group" -> builder(type, GROUP + args[0]);
            case "build" -> node(key);
            default -> unsupported(name);
        });
    }

    private static Node node(String key) {
        Class<? extends Node> type = key.startsWith(GROUP) ? InheritanceNode.class : PermissionNode.class;
        return proxy(type, (name, args) -> switch (name) {
            case "getKey", "getPermission" -> key;
            case "getGroupName" -> key.substring(GROUP.length());
            // Every node here is true; LuckPerms nodes can be negated to false.
            case "getValue" -> true;
            default -> unsupported(name);
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> switch (method.getName()) {
            // A proxy equals only itself, whereas LuckPerms nodes with the same content are equal.
            case "equals" -> self == args[0];
            case "hashCode" -> System.identityHashCode(self);
            case "toString" -> type.getSimpleName();
            default -> answer.apply(method.getName(), args);
        });
    }

    private static Object unsupported(String member) {
        throw new UnsupportedOperationException(member + " is not part of the LuckPerms stand-in");
    }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 3 || !args[0].equals("user") || !args[2].equals("info")) {
            sender.sendMessage("[LuckPerms] Usage: lp user <name> info");
            return true;
        }
        Set<String> keys = users.getOrDefault(StandinServer.uuid(args[1]), Set.of(GROUP + "default"));
        sender.sendMessage("[LuckPerms] " + args[1] + ": groups " + list(keys, true) + "; permissions " + list(keys, false));
        return true;
    }

    private static String list(Set<String> keys, boolean groups) {
        String shown = keys.stream().filter(key -> key.startsWith(GROUP) == groups)
                .map(key -> groups ? key.substring(GROUP.length()) : key).sorted().collect(Collectors.joining(", "));
        return shown.isEmpty() ? "(none)" : shown;
    }
}
