package dev.alrarex.lod.stream;

/**
 * Control over the priority of the LOD workers.
 */
public interface WorkerPriority {
    /**
     * Leaves worker priorities unchanged.
     */
    WorkerPriority NONE = new WorkerPriority() {
        // Both methods do nothing, so choosing NONE leaves worker priority as the platform set it.
        @Override
        public void background() {
        }

        @Override
        public void normal() {
        }

        @Override
        public String toString() {
            return "unchanged";
        }
    };

    /**
     * Lowers the priority of the LOD workers.
     */
    void background();

    /**
     * Restores the default priority of the LOD workers.
     */
    void normal();
}
