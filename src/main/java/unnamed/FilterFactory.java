/*
 * Maps each VideoFilter value to a new GlFilter instance built for the given texture type, and
 * logs the choice first.
 */
package unnamed;

public class FilterFactory {
    public static GlFilter create(VideoFilter filterType, TextureType textureType) {
        // filterType.toString() runs before the switch, so a null filterType throws
        // NullPointerException here.
        Logger.info("Initialization of the video filter: " + filterType.toString());

        switch (filterType) {
            case FILTER_1995:
                return new Filter1995(textureType);
            case BLOOP:
                return new BloopFilter(textureType);
            case HUMID:
                return new HumidFilter(textureType);
            // TUMBO, SECURITY and NADER build ContrastFilter, CameraGroupFilter and SecurityFilter
            // respectively.
            case TUMBO:
                return new ContrastFilter(textureType);
            case CRIMZ:
                return new CrimzFilter(textureType);
            case PERCI:
                return new PerciFilter(textureType);
            case SECURITY:
                return new CameraGroupFilter(textureType);
            case NADER:
                return new SecurityFilter(textureType);
            case THERMAL:
                return new ThermalFilter(textureType);
            case NIGHT_VIZ:
                // The inner NightVisionFilter always samples a 2D texture, whatever textureType
                // the caller passed.
                return new NightVizFilter(textureType, new NightVisionFilter(TextureType.SAMPLER_2D));
            case WORNE:
                return new WorneFilter(textureType);
            case DARKO:
                return new DarkoFilter(textureType);
            case VHS:
                return new VhsFilter(textureType);
            case CHAPLIN:
                return new ChaplinFilter(textureType);
            case INTENSE:
                return new IntenseFilter(textureType);
            case BW:
                return new BwFilter(textureType);
            case LUMI:
                return new LumiFilter(textureType);
            case GRUNGE:
                return new GrungeFilter(textureType);
            case RUNNY:
                return new RunnyFilter(textureType, 0.4f);
            case NORMAL:
                return new NormalFilter(textureType);
        }
        // Every VideoFilter constant has a case above; this return also gives Java the return it
        // needs after an enum switch.
        return new NormalFilter(textureType);
    }
}
