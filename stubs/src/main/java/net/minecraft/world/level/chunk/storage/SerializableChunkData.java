// Stand-in for Minecraft's SerializableChunkData: a chunk's saved form (sections with light, heightmaps, status) and its tag.
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.LongStream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Saves and loads only sections with their light, heightmaps and status, where Minecraft's chunk
 * data also carry block entities, entities, ticks and more.
 */
public record SerializableChunkData(ChunkPos chunkPos, int minSectionY, ChunkStatus chunkStatus,
        List<SectionData> sectionData, Map<Heightmap.Types, long[]> heightmaps) {

    /** One saved section: its y, blocks and biomes, and its light (null when none was stored). */
    public record SectionData(int y, LevelChunkSection chunkSection, DataLayer blockLight, DataLayer skyLight) {
    }

    public static SerializableChunkData copyOf(ServerLevel level, ChunkAccess chunk) {
        LevelLightEngine light = level.getLightEngine();
        List<SectionData> sections = new ArrayList<>();
        for (int i = 0; i < chunk.getSectionsCount(); i++) {
            SectionPos pos = SectionPos.of(chunk.getPos(), chunk.getMinSectionY() + i);
            sections.add(new SectionData(pos.y(), chunk.getSection(i).copy(),
                    light.getLayerListener(LightLayer.BLOCK).getDataLayerData(pos),
                    light.getLayerListener(LightLayer.SKY).getDataLayerData(pos)));
        }
        Map<Heightmap.Types, long[]> heightmaps = new EnumMap<>(Heightmap.Types.class);
        chunk.getHeightmaps().forEach(entry -> heightmaps.put(entry.getKey(), entry.getValue().getRawData().clone()));
        ChunkStatus status = chunk instanceof ProtoChunk proto ? proto.getPersistedStatus()
                : chunk instanceof LevelChunk ? ChunkStatus.FULL : ChunkStatus.EMPTY;
        return new SerializableChunkData(chunk.getPos(), chunk.getMinSectionY(), status, sections, heightmaps);
    }

    public CompoundTag write() {
        CompoundTag tag = NbtUtils.addCurrentDataVersion(new CompoundTag());
        tag.putInt("xPos", chunkPos.x());
        tag.putInt("zPos", chunkPos.z());
        tag.putInt("yPos", minSectionY);
        // Writes the bare status name such as full, where Minecraft writes the registry id
        // minecraft:full.
        tag.putString("Status", chunkStatus.getName());
        List<CompoundTag> sections = new ArrayList<>();
        for (SectionData section : sectionData) {
            CompoundTag sectionTag = new CompoundTag();
            // Writes Y as an int, where Minecraft's chunk format stores it as a byte.
            sectionTag.putInt("Y", section.y());
            sectionTag.put("block_states", writeContainer(section.chunkSection().getStates().pack(), NbtUtils::writeBlockState));
            sectionTag.put("biomes", writeContainer(section.chunkSection().getBiomes().pack(),
                    biome -> biome.unwrapKey().map(key -> key.identifier().toString()).orElse("")));
            if (section.blockLight() != null) sectionTag.putByteArray("BlockLight", section.blockLight().getData());
            if (section.skyLight() != null) sectionTag.putByteArray("SkyLight", section.skyLight().getData());
            sections.add(sectionTag);
        }
        tag.putList("sections", sections);
        CompoundTag heightmapTags = new CompoundTag();
        heightmaps.forEach((type, data) -> heightmapTags.putLongArray(type.name(), data));
        tag.put("Heightmaps", heightmapTags);
        return tag;
    }

    private static <T> CompoundTag writeContainer(PalettedContainerRO.PackedData<T> packed,
            java.util.function.Function<T, Object> entry) {
        CompoundTag tag = new CompoundTag();
        tag.putList("palette", packed.paletteEntries().stream().map(entry).toList());
        packed.storage().ifPresent(data -> tag.putLongArray("data", data.toArray()));
        return tag;
    }

    public static ChunkStatus getChunkStatusFromTag(CompoundTag tag) {
        return ChunkStatus.byName(tag.getString("Status").orElse(""));
    }

    /** The chunk a tag holds, or null when the tag holds no chunk; throws on malformed sections. */
    public static SerializableChunkData parse(LevelHeightAccessor level, PalettedContainerFactory containers, CompoundTag tag) {
        if (!tag.contains("xPos") || !tag.contains("zPos")) {
            return null;
        }
        List<SectionData> sections = new ArrayList<>();
        for (CompoundTag sectionTag : tag.getListOrEmpty("sections", CompoundTag.class)) {
            List<BlockState> states = sectionTag.getCompoundOrEmpty("block_states")
                    .getListOrEmpty("palette", CompoundTag.class).stream().map(NbtUtils::readBlockState).toList();
            Registry<Biome> biomes = containers.biomeRegistry();
            List<Holder<Biome>> biomeEntries = sectionTag.getCompoundOrEmpty("biomes")
                    .getListOrEmpty("palette", String.class).stream()
                    .map(name -> biomeOf(biomes, name, containers.biomeStrategy().defaultValue())).toList();
            LevelChunkSection section = new LevelChunkSection(
                    readContainer(containers.blockStatesStrategy(), states, sectionTag.getCompoundOrEmpty("block_states")),
                    readContainer(containers.biomeStrategy(), biomeEntries, sectionTag.getCompoundOrEmpty("biomes")));
            sections.add(new SectionData(sectionTag.getIntOr("Y", 0), section,
                    sectionTag.getByteArray("BlockLight").map(DataLayer::new).orElse(null),
                    sectionTag.getByteArray("SkyLight").map(DataLayer::new).orElse(null)));
        }
        Map<Heightmap.Types, long[]> heightmaps = new EnumMap<>(Heightmap.Types.class);
        CompoundTag heightmapTags = tag.getCompoundOrEmpty("Heightmaps");
        for (Heightmap.Types type : Heightmap.Types.values()) {
            heightmapTags.getLongArray(type.name()).ifPresent(data -> heightmaps.put(type, data));
        }
        return new SerializableChunkData(new ChunkPos(tag.getIntOr("xPos", 0), tag.getIntOr("zPos", 0)),
                tag.getIntOr("yPos", level.getMinSectionY()), getChunkStatusFromTag(tag), sections, heightmaps);
    }

    private static Holder<Biome> biomeOf(Registry<Biome> biomes, String name, Holder<Biome> fallback) {
        Biome biome = biomes.getValue(Identifier.parse(name));
        return biome == null ? fallback : biomes.wrapAsHolder(biome);
    }

    private static <T> PalettedContainer<T> readContainer(PalettedContainer.Strategy<T> strategy, List<T> palette, CompoundTag tag) {
        if (palette.isEmpty()) {
            return new PalettedContainer<>(strategy);
        }
        Optional<LongStream> data = tag.getLongArray("data").map(LongStream::of);
        return PalettedContainer.unpack(strategy, new PalettedContainerRO.PackedData<>(palette, data,
                Math.max(1, Mth.ceillog2(palette.size())))).getOrThrow();
    }

    /** The full chunk these data describe, its light handed to the level's light engine. */
    public LevelChunk read(ServerLevel level) {
        LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
        for (SectionData section : sectionData) {
            int index = level.getSectionIndexFromSectionY(section.y());
            if (index < 0 || index >= sections.length) continue;
            sections[index] = section.chunkSection();
            SectionPos pos = SectionPos.of(chunkPos, section.y());
            if (section.blockLight() != null) level.getLightEngine().queueSectionData(LightLayer.BLOCK, pos, section.blockLight());
            if (section.skyLight() != null) level.getLightEngine().queueSectionData(LightLayer.SKY, pos, section.skyLight());
        }
        // Builds a full chunk whatever the saved status, where Minecraft builds a proto chunk for
        // a status short of full.
        LevelChunk chunk = new LevelChunk(level, chunkPos, sections);
        heightmaps.forEach(chunk::setHeightmap);
        return chunk;
    }
}
