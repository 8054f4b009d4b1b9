/**
 * The skills part of a PlayerProfile.
 */
final class Skills {
   /**
    * The profile is neither stored nor read; construction has no effect.
    */
   public Skills(PlayerProfile profile) {
   }
}
