/*
 * Builds the /mcpets command tree for Brigadier. The bare literal opens the pet menu for the
 * caller. Each sub-command is gated by admin() and calls one mod service after resolving its
 * arguments. The builders player() and pet(String) only supply tab suggestions. The readers
 * player(ctx) and pet(ctx, name) look the typed value up at execution and send the failure message
 * themselves when it is unknown, so a caller only returns 0 on null. done() and fail() report the
 * outcome, and their returns of 1 and 0 become the command's result.
 */
package de.norteno;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import de.norteno.net.Network;
import de.norteno.pet.Expeditions;
import de.norteno.pet.Guild;
import de.norteno.pet.GuildHall;
import de.norteno.pet.Orders;
import de.norteno.pet.ParrotLoot;
import de.norteno.pet.Perks;
import de.norteno.pet.PetManager;
import de.norteno.pet.PetType;
import de.norteno.pet.Sanctuaries;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The {@code /mcpets} command: opens the pet menu; its sub-commands are the operator tools
 * (gamemaster permission, like {@link Network#isAdmin}).
 */
public final class ModCommands {
    /**
     * Static members only; no instances are made.
     */
    private ModCommands() {}

    /**
     * Everything hangs under one literal named after the mod namespace; each chained then() adds a
     * sibling sub-command to that root.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal(NorteNo.NAMESPACE)
                .executes(ctx -> {
                    // getPlayerOrException throws a command syntax error when the source is not a
                    // player, such as the server console, so only players can open the menu this
                    // way.
                    Network.openMenu(ctx.getSource().getPlayerOrException());
                    return 1;
                })
                .then(admin("level").then(player().then(pet("pet")
                        .then(Commands.argument("level", IntegerArgumentType.integer())
                                .executes(ctx -> {
                                    ServerPlayer p = player(ctx);
                                    PetType t = pet(ctx, "pet");
                                    // Both lookups have already sent their failure message, so
                                    // returning 0 only marks the command as failed.
                                    if (p == null || t == null) return 0;
                                    // IntegerArgumentType.integer() has no bounds here, so a
                                    // negative or very large level parses and is passed to
                                    // setLevel as typed.
                                    int lvl = IntegerArgumentType.getInteger(ctx, "level");
                                    PetManager.setLevel(p, t, lvl);
                                    return done(ctx, "msg.mcpets.admin.level", p.getName(), t.displayName(), lvl);
                                })))))
                .then(admin("lock").then(player().then(pet("pet").executes(ctx -> {
                    ServerPlayer p = player(ctx);
                    PetType t = pet(ctx, "pet");
                    if (p == null || t == null) return 0;
                    PetManager.lock(p, t);
                    return done(ctx, "msg.mcpets.admin.locked", p.getName(), t.displayName());
                }))))
                .then(admin("rank").then(player().then(Commands.argument("rank", StringArgumentType.word())
                        .suggests((ctx, b) -> {
                            // Suggestions are the lower-cased enum names, but the match below
                            // ignores case, so any casing the user types still finds the rank.
                            for (Guild.Rank r : Guild.Rank.values()) b.suggest(r.name().toLowerCase(Locale.ROOT));
                            return b.buildFuture();
                        })
                        .executes(ctx -> {
                            ServerPlayer p = player(ctx);
                            if (p == null) return 0;
                            String name = StringArgumentType.getString(ctx, "rank");
                            // Linear scan over the enum: the first case-insensitive name match
                            // sets the rank and ends the command, and falling out of the loop
                            // means no rank had that name.
                            for (Guild.Rank r : Guild.Rank.values()) {
                                if (r.name().equalsIgnoreCase(name)) {
                                    Guild.setRank(p, r);
                                    return done(ctx, "msg.mcpets.admin.rank", p.getName(), r.displayName());
                                }
                            }
                            return fail(ctx, "msg.mcpets.admin.unknown_rank", name);
                        }))))
                .then(admin("retinue").then(player().then(Commands.argument("pets", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            ServerPlayer p = player(ctx);
                            if (p == null) return 0;
                            List<PetType> pets = new ArrayList<>();
                            // The greedy string takes the rest of the line, and trim plus
                            // splitting on runs of whitespace gives one id per word; "wolf   cat"
                            // yields ["wolf", "cat"]. The first unknown id aborts before
                            // setRetinue is called, so a partly valid list changes nothing.
                            // Repeated ids stay in the list as typed.
                            for (String id : StringArgumentType.getString(ctx, "pets").trim().split("\\s+")) {
                                PetType t = PetType.byId(id);
                                if (t == null) return fail(ctx, "msg.mcpets.admin.unknown_pet", id);
                                pets.add(t);
                            }
                            // setRetinue signals refusal with false; on success the message counts
                            // the ids as typed, repeats included.
                            if (!Guild.setRetinue(p, pets)) return fail(ctx, "msg.mcpets.admin.retinue_refused", p.getName());
                            return done(ctx, "msg.mcpets.admin.retinue", p.getName(), pets.size());
                        }))))
                .then(admin("guild")
                        .then(Commands.literal("rename").then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    String name = StringArgumentType.getString(ctx, "name");
                                    // A false result from rename refuses the name, and
                                    // GuildHall.MAX_NAME is passed as the failure message's
                                    // argument.
                                    if (!GuildHall.rename(ctx.getSource().getServer(), name)) {
                                        return fail(ctx, "msg.mcpets.guild.bad_name", GuildHall.MAX_NAME);
                                    }
                                    return done(ctx, "msg.mcpets.admin.guild_renamed", name);
                                })))
                        .then(Commands.literal("spawn").then(Commands.argument("role", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    // Role ids, not enum names, are suggested here and matched
                                    // below with exact, case-sensitive equals.
                                    for (GuildNpc.Role r : GuildNpc.Role.values()) b.suggest(r.id);
                                    return b.buildFuture();
                                })
                                .executes(ctx -> {
                                    String id = StringArgumentType.getString(ctx, "role");
                                    for (GuildNpc.Role r : GuildNpc.Role.values()) {
                                        if (r.id.equals(id)) {
                                            // This branch needs a player as the source and throws
                                            // otherwise. A null from spawn ends the command with 0
                                            // and sends no message from here.
                                            if (GuildHall.spawn(ctx.getSource().getPlayerOrException(), r) == null) return 0;
                                            return done(ctx, "msg.mcpets.admin.spawned", id);
                                        }
                                    }
                                    return fail(ctx, "msg.mcpets.admin.unknown_role", id);
                                }))))
                .then(admin("expeditions").then(Commands.literal("finish").then(player().executes(ctx -> {
                    ServerPlayer p = player(ctx);
                    if (p == null) return 0;
                    Expeditions.finishAll(p);
                    return done(ctx, "msg.mcpets.admin.expeditions_finished", p.getName());
                }))))
                .then(admin("orders").then(Commands.literal("reset").then(player().executes(ctx -> {
                    ServerPlayer p = player(ctx);
                    if (p == null) return 0;
                    Orders.reset(p);
                    return done(ctx, "msg.mcpets.admin.orders_reset", p.getName());
                }))))
                .then(admin("cooldowns").then(player()
                        .executes(ctx -> resetCooldowns(ctx, false))
                        .then(pet("pet").executes(ctx -> resetCooldowns(ctx, true)))))
                .then(admin("sanctuaries").then(Commands.literal("remove").then(player().executes(ctx -> {
                    ServerPlayer p = player(ctx);
                    if (p == null) return 0;
                    Sanctuaries.removeAllOf(ctx.getSource().getServer(), p.getUUID());
                    return done(ctx, "msg.mcpets.admin.sanctuaries_removed", p.getName());
                }))))
                .then(admin("reload").executes(ctx -> {
                    // The three data sets reload in this order, and success is reported only after
                    // all three calls return; an exception from one skips those after it.
                    Expeditions.load();
                    Orders.load();
                    ParrotLoot.load();
                    return done(ctx, "msg.mcpets.admin.reloaded");
                })));
    }

    /**
     * Shared body of both cooldown forms. onePet tells whether the "pet" argument exists on this
     * branch, because reading an undeclared argument from the context throws.
     */
    private static int resetCooldowns(CommandContext<CommandSourceStack> ctx, boolean onePet) {
        ServerPlayer p = player(ctx);
        PetType t = onePet ? pet(ctx, "pet") : null;
        // With onePet false, t stays null and resetCooldowns receives null as the pet; only a
        // missing player stops the command.
        if (p == null || (onePet && t == null)) return 0;
        Perks.resetCooldowns(p, t);
        return done(ctx, "msg.mcpets.admin.cooldowns", p.getName());
    }

    /** A sub-command for operators only. */
    private static LiteralArgumentBuilder<CommandSourceStack> admin(String name) {
        // The requires predicate tests the source's permission set against the gamemaster level. A
        // source that fails it cannot run the sub-command and gets no suggestions for it.
        return Commands.literal(name).requires(s -> Commands.LEVEL_GAMEMASTERS.check(s.permissions()));
    }

    /** An online player, by name. */
    private static RequiredArgumentBuilder<CommandSourceStack, String> player() {
        // Names are suggested from the players online while typing, but player(ctx) resolves the
        // name again at execution. A player who left in between is therefore reported as unknown.
        return Commands.argument("player", StringArgumentType.word()).suggests((ctx, b) -> {
            for (ServerPlayer p : ctx.getSource().getServer().getPlayerList().getPlayers()) b.suggest(p.getName().getString());
            return b.buildFuture();
        });
    }

    /** A pet, by its {@link PetType} id. */
    private static RequiredArgumentBuilder<CommandSourceStack, String> pet(String name) {
        return Commands.argument(name, StringArgumentType.word()).suggests((ctx, b) -> {
            // One suggestion per entry of PetType.ALL, using its id.
            for (PetType t : PetType.ALL) b.suggest(t.id);
            return b.buildFuture();
        });
    }

    /**
     * Reads the "player" argument, so it may only be called on a branch that declared player(). On
     * an unknown name it sends the failure itself and returns null.
     */
    private static ServerPlayer player(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "player");
        ServerPlayer p = ctx.getSource().getServer().getPlayerList().getPlayerByName(name);
        if (p == null) fail(ctx, "msg.mcpets.admin.unknown_player", name);
        return p;
    }

    /**
     * Same pattern for a pet id under the given argument name: the failure is sent here, and the
     * caller turns the null into 0.
     */
    private static PetType pet(CommandContext<CommandSourceStack> ctx, String name) {
        String id = StringArgumentType.getString(ctx, name);
        PetType t = PetType.byId(id);
        if (t == null) fail(ctx, "msg.mcpets.admin.unknown_pet", id);
        return t;
    }

    /**
     * The supplier builds the component only when the message is sent. The true flag also relays
     * the success to other operators.
     */
    private static int done(CommandContext<CommandSourceStack> ctx, String key, Object... args) {
        ctx.getSource().sendSuccess(() -> Component.translatable(key, args), true);
        return 1;
    }

    /**
     * Failure text goes only to the source that ran the command.
     */
    private static int fail(CommandContext<CommandSourceStack> ctx, String key, Object... args) {
        ctx.getSource().sendFailure(Component.translatable(key, args));
        return 0;
    }
}
