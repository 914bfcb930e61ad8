/*
 * Maps a server error number to a five-character SQLSTATE string with a single switch; numbers
 * without a case keep the default. Several numbers can share one state.
 */
package com.inet.tds;

final class SqlStateMapper {
   /**
    * Example: 2627 falls in the group that yields 23000, while an unlisted number such as 1
    * returns 01000. Both 208 and 3701 give S0002.
    */
   static String sqlState(int errorNumber) {
      // Default for every error number not listed below, so the result is never null.
      String state = "01000";
      // Cases are grouped by resulting state, so adding a number to a group's list is enough to
      // map it. A number may appear only once in the switch, or compilation fails.
      switch(errorNumber) {
      case 102:
      case 105:
      case 156:
      case 170:
      case 2715:
      case 2812:
      case 4145:
         state = "37000";
         break;
      case 109:
      case 110:
         state = "21S01";
         break;
      case 168:
      case 220:
      case 232:
      case 234:
      case 236:
      case 237:
      case 238:
      case 244:
      case 246:
      case 248:
      case 519:
      case 520:
      case 521:
      case 522:
      case 523:
      case 524:
      case 535:
      case 8115:
      case 10015:
         state = "22003";
         break;
      case 206:
      case 235:
      case 245:
      case 247:
      case 249:
      case 256:
      case 257:
      case 305:
      case 409:
      case 518:
      case 529:
         state = "22005";
         break;
      case 207:
         state = "S0022";
         break;
      case 208:
         state = "S0002";
         break;
      case 210:
      case 211:
      case 241:
      case 242:
      case 295:
      case 296:
      case 517:
         state = "22008";
         break;
      case 213:
      case 229:
      case 230:
      case 260:
      case 8118:
      case 8119:
      case 8121:
         state = "42000";
         break;
      case 233:
      case 272:
      case 273:
      case 515:
      case 530:
      case 547:
      case 1505:
      case 1508:
      case 2601:
      case 2615:
      case 2626:
      case 2627:
      case 3604:
      case 3605:
         state = "23000";
         break;
      case 266:
      case 277:
      case 611:
      case 628:
      case 3902:
      case 3903:
      case 3906:
      case 3908:
      case 6401:
         state = "25000";
         break;
      case 310:
         state = "22025";
         break;
      case 506:
      case 1010:
         state = "22019";
         break;
      case 512:
         state = "21000";
         break;
      case 550:
         state = "44000";
         break;
      case 1205:
      case 1211:
      case 2625:
      case 3309:
      case 7112:
         state = "40000";
         break;
      case 2714:
         state = "S0001";
         break;
      case 3701:
         state = "S0002";
         break;
      case 8134:
         state = "22012";
         break;
      case 8152:
         state = "22001";
         break;
      case 16929:
         state = "24000";
         break;
      // The last case needs no break, since control reaches the return either way.
      case 18456:
         state = "28000";
      }

      return state;
   }
}
