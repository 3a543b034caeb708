/*
 * Sets up the client side when the game starts. It loads the client config, registers four key
 * mappings that an end-of-tick handler polls, supplies the dolphin boat bonus to BoatBoost, and
 * registers one receiver per server payload. State and loan payloads update ClientPetState and
 * rebuild an open menu only when their layout key differs from the previous one, which the static
 * stateLayout and loansLayout fields keep between packets. Screen payloads either open a new
 * screen or update the matching open one. Disconnect clears the client caches and both layout
 * keys, and renderers for guild NPCs and villager gear are registered last.
 */
package de.norteno.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.norteno.GuildNpc;
import de.norteno.NorteNo;
import de.norteno.net.Network;
import de.norteno.pet.BoatBoost;
import de.norteno.pet.PetBuffs;
import de.norteno.pet.PetType;
import de.norteno.pet.Perks;

import java.util.Objects;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.VillagerRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/** Client entrypoint: key mappings, payload receivers, HUD, renderers and the client config. */
public class NorteNoClient implements ClientModInitializer {
    /**
     * Assigned once in onInitializeClient and polled by the tick handler; null until then.
     */
    public static KeyMapping openMenu;
    public static KeyMapping modeWheel;
    public static KeyMapping togglePet;
    public static KeyMapping markTarget;

    /** Layout keys of the last state and loan payloads; a change rebuilds the open screen. */
    private static Object stateLayout;
    /**
     * Set back to null on disconnect together with stateLayout, so the next connection starts
     * comparing afresh.
     */
    private static Object loansLayout;

    @Override
    public void onInitializeClient() {
        ClientConfig.load();
        // All four mappings share one category registered under the mod's "pets" id.
        KeyMapping.Category category = KeyMapping.Category.register(NorteNo.id("pets"));
        openMenu = KeyBindingHelper.registerKeyBinding(
                new KeyMapping("key.mcpets.open_menu", InputConstants.Type.KEYSYM, InputConstants.KEY_P, category));
        modeWheel = KeyBindingHelper.registerKeyBinding(
                new KeyMapping("key.mcpets.mode_wheel", InputConstants.Type.KEYSYM, InputConstants.KEY_R, category));
        togglePet = KeyBindingHelper.registerKeyBinding(
                new KeyMapping("key.mcpets.toggle_pet", InputConstants.Type.KEYSYM, InputConstants.KEY_G, category));
        markTarget = KeyBindingHelper.registerKeyBinding(
                new KeyMapping("key.mcpets.mark_target", InputConstants.Type.KEYSYM, InputConstants.KEY_V, category));
        // consumeClick yields true once per queued press, so each loop drains every press since
        // the last tick. Presses made while a screen is open are consumed and dropped, not
        // replayed later.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (openMenu.consumeClick()) {
                if (client.gui.screen() == null) client.gui.setScreen(new PetMenuScreen());
            }
            while (togglePet.consumeClick()) {
                if (client.gui.screen() == null) send(Network.ActionPayload.TOGGLE, "");
            }
            while (markTarget.consumeClick()) {
                // target() turns whatever the crosshair points at into the string argument for
                // TARGET.
                if (client.gui.screen() == null) send(Network.ActionPayload.TARGET, target(client.hitResult));
            }
            // The mode wheel uses isDown instead of consumeClick, so it opens on any tick while
            // the key is held. Once it is open, the screen check stops it from being created again
            // each tick.
            if (modeWheel.isDown() && client.gui.screen() == null && client.player != null) {
                client.gui.setScreen(new ModeWheelScreen());
            }
            SkinParticles.tick(client);
        });
        // The dolphin's boat bonus for the client's own player, from the perk level the server sends.
        BoatBoost.CLIENT = p -> {
            // Looks the dolphin up by its id in the pet map the server sent. With no entry, or
            // when PetBuffs.is reports no dolphin for p, the bonus is 0; otherwise it comes from
            // the entry's perk level.
            Network.Entry e = ClientPetState.pets.get(PetType.DOLPHIN.id);
            return e != null && PetBuffs.is(p, PetType.DOLPHIN) ? Perks.dolphinBoat(e.train().perkLevel()) : 0;
        };
        HudElementRegistry.addLast(NorteNo.id("pet_hud"), PetHud::render);

        // The layout key is taken from the incoming payload before update, then compared with the
        // previous payload's key. Payloads that leave the key equal only refresh ClientPetState
        // and trigger no rebuild.
        ClientPlayNetworking.registerGlobalReceiver(Network.StatePayload.TYPE, (p, ctx) -> {
            Object layout = ClientPetState.layoutKey(p);
            ClientPetState.update(p);
            if (!Objects.equals(layout, stateLayout)) {
                stateLayout = layout;
                rebuildMenus();
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(Network.LoansPayload.TYPE, (p, ctx) -> {
            Object layout = ClientPetState.loansKey(p);
            ClientPetState.updateLoans(p);
            if (!Objects.equals(layout, loansLayout)) {
                loansLayout = layout;
                rebuildMenus();
                // The loan picker rebuilds its own list besides the menus.
                if (screen() instanceof LoanPickScreen s) s.rebuildLoans();
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(Network.OrdersPayload.TYPE, (p, ctx) -> {
            ClientPetState.updateOrders(p);
            // With the open flag a fresh board is opened. Otherwise an open board is rebuilt, and
            // with no board open only the stored orders change.
            if (p.open()) open(new OrderBoardScreen());
            else if (screen() instanceof OrderBoardScreen s) s.rebuild();
        });
        ClientPlayNetworking.registerGlobalReceiver(Network.SanctuaryPayload.TYPE, (p, ctx) -> {
            // An open screen of the same kind is updated in place; any other case opens a new one
            // built from the payload.
            if (screen() instanceof SanctuaryScreen s) s.update(p);
            else open(new SanctuaryScreen(p));
        });
        ClientPlayNetworking.registerGlobalReceiver(Network.SeerPayload.TYPE, (p, ctx) -> {
            if (screen() instanceof SeerScreen s) s.update(p);
            else open(new SeerScreen(p));
        });
        ClientPlayNetworking.registerGlobalReceiver(Network.GuildMasterPayload.TYPE, (p, ctx) -> {
            // Here the payload's open flag decides. Without it, only an already open Guild Master
            // screen is updated, and nothing new opens.
            if (p.open()) open(new GuildMasterScreen(p));
            else if (screen() instanceof GuildMasterScreen s) s.update(p);
        });
        ClientPlayNetworking.registerGlobalReceiver(Network.OpenMenuPayload.TYPE, (p, ctx) -> open(new PetMenuScreen()));
        ClientPlayNetworking.registerGlobalReceiver(Network.OpenExpeditionsPayload.TYPE, (p, ctx) -> open(new ExpeditionScreen(null)));
        ClientPlayNetworking.registerGlobalReceiver(Network.OpenLeaderPayload.TYPE, (p, ctx) -> open(new LeaderScreen()));
        ClientPlayNetworking.registerGlobalReceiver(Network.AbilityPayload.TYPE, (p, ctx) -> ClientPetState.ability(p));
        ClientPlayNetworking.registerGlobalReceiver(Network.GlowPayload.TYPE, (p, ctx) -> ClientGlow.show(p.ids(), p.ticks()));
        ClientPlayNetworking.registerGlobalReceiver(Network.FlipPayload.TYPE, (p, ctx) -> SlimeFlip.start(p.entityId(), p.ticks()));
        ClientPlayNetworking.registerGlobalReceiver(Network.TintPayload.TYPE, (p, ctx) -> SkinTints.set(p.entityId(), p.color()));
        ClientPlayNetworking.registerGlobalReceiver(Network.SkinPayload.TYPE, (p, ctx) -> SkinTints.setSkin(p.entityId(), p.pet(), p.skin()));
        ClientPlayNetworking.registerGlobalReceiver(Network.TargetPayload.TYPE, (p, ctx) -> ClientPetState.markedTarget = p.entityId());
        // Declares the protocol channel that Network.checkProtocol looks for.
        ClientPlayNetworking.registerGlobalReceiver(Network.ProtocolPayload.TYPE, (p, ctx) -> {});

        // Sends the stored volume setting to the server on every join.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> PetSettingsScreen.sendVolume());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            ClientPetState.reset();
            ClientGlow.reset();
            SlimeFlip.reset();
            SkinTints.reset();
            stateLayout = null;
            loansLayout = null;
        });

        // One renderer per guild role, each given the role's id and skirt flag.
        for (GuildNpc.Role role : GuildNpc.Role.values()) {
            EntityRendererRegistry.register(GuildNpc.typeOf(role), ctx -> new GuildNpcRenderer(ctx, role.id, role.skirt));
        }
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register((type, renderer, helper, ctx) -> {
            // Adds LeaderGearLayer only to renderers that are a VillagerRenderer; other
            // living-entity renderers are left untouched.
            if (renderer instanceof VillagerRenderer villager) helper.register(new LeaderGearLayer(villager));
        });
    }

    /** Rebuilds the open pet menu or expedition screen. */
    private static void rebuildMenus() {
        // Only one screen is open at a time, so at most one branch runs; other screens are not
        // rebuilt.
        if (screen() instanceof PetMenuScreen s) s.rebuild();
        else if (screen() instanceof ExpeditionScreen s) s.rebuild();
    }

    /** TARGET's argument for what the crosshair shows: an entity id, "b:x,y,z" for a block, "" on a miss. */
    private static String target(HitResult hit) {
        // An entity hit gives its numeric id, such as "42". A block at (10, 64, -3) gives
        // "b:10,64,-3". A block result of type MISS, any other result, or a null hit gives "".
        if (hit instanceof EntityHitResult e) return Integer.toString(e.getEntity().getId());
        if (hit instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = b.getBlockPos();
            return "b:" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
        }
        return "";
    }

    /**
     * action is one of the ActionPayload constants, such as TOGGLE or TARGET; an action without an
     * argument sends "".
     */
    private static void send(int action, String arg) {
        ClientPlayNetworking.send(new Network.ActionPayload(action, arg));
    }

    /**
     * Both helpers go through the Minecraft singleton, so the payload lambdas need no client
     * reference.
     */
    private static Screen screen() {
        return Minecraft.getInstance().gui.screen();
    }

    private static void open(Screen screen) {
        Minecraft.getInstance().gui.setScreen(screen);
    }
}
