/**
 * What a screen asks of its owner: move to another screen id, close itself, and read shared state
 * by key ("SaveGame", "SavePrefs", "AVATAR", ...).
 */
interface GameCore {
   /**
    * Takes screen ids such as "level" and "gs_Menu".
    */
   void changeState(String id);

   void shutdown();

   Object getProperty(String key);
}
