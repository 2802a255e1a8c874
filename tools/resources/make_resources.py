#!/usr/bin/env python3
"""Writes every resource the game reads into src/main/resources (the files are committed;
run this only to change them: python3 tools/resources/make_resources.py).

Standard library only. All multi-byte values are big-endian, as DataInputStream reads them.
Layouts follow the readers in GameWorld.java (loadEngine2, loadMap), SpriteEngine.java
(loadSprites, loadPng, render) and GameWorld's readMessages, loadShortResource, loadSound,
loadTask and loadSubTask.
"""
import math
import os
import struct
import sys
import zlib

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from common import (ALLOWED, ANIM_FRAMES, TILE_INDEXES, has_building, levels_of, max_port_index,
                    text_width, wrap_text)

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "src", "main", "resources")


# ----------------------------------------------------------------------------------------------
# binary helpers
# ----------------------------------------------------------------------------------------------
def b8(v):
    return struct.pack(">b", v)


def s16(v):
    return struct.pack(">h", v)


def s32(v):
    return struct.pack(">i", v)


def utf(s):
    """DataOutputStream.writeUTF for plain ASCII text (modified UTF-8 equals ASCII here)."""
    for ch in s:
        assert 0x20 <= ord(ch) <= 0x7e, ("non-printable/non-ASCII char", s)
    data = s.encode("ascii")
    assert len(data) <= 65535
    return struct.pack(">H", len(data)) + data


def png(w, h, rgba=(0, 0, 0, 0)):
    """A w x h truecolour+alpha PNG filled with one colour (default fully transparent)."""
    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data +
                struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff))
    row = b"\x00" + bytes(rgba) * w
    raw = row * h
    return (b"\x89PNG\r\n\x1a\n" +
            chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0)) +
            chunk(b"IDAT", zlib.compress(raw, 9)) +
            chunk(b"IEND", b""))


def write(name, data):
    path = os.path.join(OUT, name.lstrip("/"))
    with open(path, "wb") as f:
        f.write(data)


# ----------------------------------------------------------------------------------------------
# sprites: id -> (width, height, refX, refY).  refX/refY are subtracted from the draw position.
# ----------------------------------------------------------------------------------------------
def sprite_table():
    t = {}

    def put(ids, w, h, rx, ry):
        for i in ids:
            t[i] = (w, h, rx, ry)
    put([0, 1], 120, 14, 60, 0)          # menu row / button highlight, drawn centred at x 88
    put(range(2, 11), 32, 24, 16, 24)    # player ships 2/5/8 (+0..2 damage), x centre, y waterline
    put([11, 12, 13], 40, 6, 20, 0)      # wave strip under ships (rowOffset 11..13)
    put([14], 36, 30, 18, 0)             # picture frame (menus, buildings, level icons)
    put([15, 16, 17], 32, 28, 16, 0)     # level portraits / icons
    put(range(18, 23), 32, 28, 16, 0)    # building pictures inside frame 14
    put([23], 120, 24, 60, 0)            # title banner behind screen titles
    put(range(24, 30), 40, 36, 0, 0)     # port buildings 24 + type (0..5)
    put([30], 40, 36, 0, 0)              # selected-building highlight (label at x + w/2)
    put([31, 32], 44, 14, 0, 0)          # buttons (selected / normal)
    put([33, 34], 10, 8, 5, 0)           # blinking target mark
    put([35], 40, 36, 20, 0)             # goods / equipment frame
    put(range(36, 45), 24, 24, 12, 12)   # goods 0..8 pictures, centred
    put([45], 8, 8, 4, 4)                # port marker / list cursor
    put([46], 2, 2, 1, 1)                # voyage trail dot
    put([47], 8, 8, 4, 4)                # ship marker on the map
    put([48, 49, 50], 40, 26, 0, 26)     # enemy ship A (+damage), x left, y waterline
    put([51, 52, 53], 44, 28, 0, 28)     # enemy ship B
    put([54, 55, 56], 48, 30, 0, 30)     # enemy ship C   (initBoss: w54 <= 70, h8 + h54 <= 76)
    put([57], 64, 48, 0, 48)             # fort (phase 2): width > 36, height > 20, width < 156
    put([58], 44, 10, 0, 0)              # health bar frame (32 px fill from x + 6)
    put([59], 100, 20, 0, 0)             # battle status bar (bottom)
    put([60, 62, 64, 66], 20, 20, 0, 0)  # equipment icons: cannon, fire ship, fire shot, chain shot
    put([61, 63, 65, 67], 24, 24, 0, 0)  # flashing icon variants
    put([68], 80, 16, 40, 0)             # fire ship banner
    put(range(69, 76), 4, 4, 2, 2)       # shots (69 cannon, 70..73 fire shot, 74 chain shot)
    put([76, 77, 78], 16, 16, 8, 8)      # explosions
    put(range(79, 84), 12, 12, 6, 6)     # splashes
    put([84], 4, 4, 2, 2)                # enemy bullet
    put([85, 86, 87, 88], 40, 20, 0, 20)  # fire overlays on enemy ships / fort
    put([89], 12, 12, 6, 6)              # encounter mark on the map
    put([90, 91, 92], 16, 16, 8, 8)      # storm whirl on the map
    put([93], 10, 10, 5, 5)              # coin icon
    put([94, 95], 8, 6, 0, 0)            # page down / up arrows
    put([96, 97], 8, 8, 0, 0)            # left / right arrows
    put([98, 99], 64, 64, 0, 0)          # ending picture halves
    put(range(100, 105), 24, 24, 0, 0)   # port decorations
    put([105], 32, 16, 0, 0)             # pier section (repeated every 32 px)
    assert sorted(t) == list(range(106))
    for v in t.values():
        assert all(-128 <= x <= 127 for x in v) and v[0] > 0 and v[1] > 0
    return t


SPRITES = sprite_table()


def build_pngatt():
    data = s16(1) + s16(0)          # one sprPng file, first sprite id 0
    data += s16(106)                # imageLimit
    for i in range(106):
        w, h, rx, ry = SPRITES[i]
        data += b8(w) + b8(h) + b8(rx) + b8(ry)
    return data


def build_sprpng(first, count):
    """Header of n ints (entry j = bytes from the end of entry j to record j), then records."""
    recs = [png(SPRITES[first + j][0], SPRITES[first + j][1]) for j in range(count)]
    header = b""
    pos = 4 * count                 # where record 0 starts
    for j in range(count):
        header += s32(pos - 4 * (j + 1))
        pos += 4 + len(recs[j])
    return header + b"".join(s32(len(r)) + r for r in recs)


# ----------------------------------------------------------------------------------------------
# /MENU
# ----------------------------------------------------------------------------------------------
PORTS = ["Port Royal", "Tortuga", "Havana", "Nassau", "Santiago", "Cartagena", "Maracaibo",
         "Veracruz", "Campeche", "Trinidad"]
GOODS = ["Fish", "Cloth", "Rum", "Sugar", "Tobacco", "Coffee", "Spices", "Muskets", "Gems"]
PERKS = [  # labelTable[22]: codes 0..17 rewards/perks, 18..33 task items (animFrames values)
    "Sturdy hull", "Oak planking", "Trade license", "Bigger hold", "Family debt",
    "Loan rate halved", "Interest-free loan", "Full refit", "Harbor pass", "Guild seal",
    "Navy friendship", "Captain's medal", "Merchant's badge", "Extra hold", "Better savings",
    "Iron plating", "Governor's favor", "New trade route",
    "Sealed letter", "Medicine chest", "Signed contract", "Ship's pilot", "Governor's cargo",
    "Rare spices", "Tax money", "Old map", "Treasure chest", "Passenger", "Gunpowder",
    "Fleet orders", "Royal charter", "Stolen goods", "Prisoner", "Gold bars"]
assert len(PERKS) == 34


def one(*words):
    """A group whose entries are single strings."""
    return [[w] for w in words]


SPRITE_SIZES = [  # group 8 (spriteSizes): text fragments, not sizes
    ["-"], ["-"], ["-"],
    ["Turn the sound on?"],                                  # 3  confirm, phase2 0
    ["Start a new game?", "Your saved game", "will be lost."],  # 4  confirm, phase2 1
    ["Exit the game?"],                                      # 5  confirm, phase2 2
    ["Quit to the menu?", "Your game will", "be saved."],    # 6  confirm, phase2 3
    ["OK"],                                                  # 7  button under text pages
    ["New task:"], ["Reward:"], ["gold"], ["Accept"],        # 8-11 office offer
    ["Enter"], ["OK"], ["Leave"],                            # 12-14 building buttons
    ["Yes"], ["No"],                                         # 15-16 shipyard confirms
    ["Gossip"], ["Drinks"],                                  # 17-18 tavern
    ["Repair cost:"], ["Repair"], ["More"],                  # 19-21 shipyard
    ["Ships"], ["Equipment"], ["Buy"],                       # 22-24 shipyard
    ["1:Sail", "Soft key:Log"],                              # 25 port bottom bar
    ["1:Sail", "Soft key:Port"],                             # 26 log bottom bar
    ["Fire:Sail  1:Port"],                                   # 27 sea map bottom bar
    ["Email"], ["Website"],                                  # 28-29 headings of screens 34/35
    ["Locked"],                                              # 30 locked level button
    ["Continue"], ["Main menu"],                             # 31-32 shipwreck buttons
    ["Back"], ["Next"], ["Fight"],                           # 33-35 battle guide buttons
    ["Info"], ["Close"],                                     # 36-37 log buttons
    ["to go"],                                               # 38 "(N to go)"
    ["Ship", "damaged"],                                     # 39 map bar while damaged
    ["guns"],                                                # 40 "4/6 guns"
    ["OK"],                                                  # 41 ending button
    ["No entries yet"],                                      # 42 empty journal
    ["Bought"], ["crate of"], ["crates of"], ["for"], ["gold"],  # 43-47 journal
    ["-"],                                                   # 48 (unused)
    ["Sold"], ["Repairs cost"], ["New ship cost"],           # 49-51 journal
    ["Sound on"], ["Sound off"],                             # 52-53 sound rows
    ["Hold overloaded!"],                                    # 54
    ["OK"],                                                  # 55 seizure notice button
    ["Your hold is empty"],                                  # 56
]
assert len(SPRITE_SIZES) == 57

MENU = [
    one("Play", "Help", "Sound", "Info", "Exit"),                      # 0 main menu
    one("Resume", "Sound on", "Main menu"),                            # 1 pause
    one("Campaign", "Free trade", "Back"),                             # 2 new game
    one("Continue", "New campaign", "New free trade", "Back"),         # 3 with a save
    one("Sound on", "-", "Back"),                                      # 4 sound (row 1 hidden)
    one("Credits", "Contact", "Back"),                                 # 5 info
    one("Email", "Website", "Back"),                                   # 6 contact
    one("Yes", "No"),                                                  # 7 confirm
    SPRITE_SIZES,                                                      # 8 -> spriteSizes
    one("Office", "Market", "Moneylender", "Bank", "Tavern", "Shipyard"),      # 9 buildings
    one("Office", "Market", "Moneylender", "Bank", "Tavern", "Shipyard",
        "Captain's Log", "Battle Guide", "Shipwreck"),                 # 10 titles by state
    one("Task", "Journal", "Perks", "Cargo", "Ship"),                  # 11 log tabs
    one("Current Task", "Journal", "Perks and Items", "Cargo Hold",
        "Sloop", "Cutter", "Brigantine", "Fluyt", "Merchantman", "Frigate"),  # 12 page titles
    one(*PORTS),                                                       # 13 ports
    one(*GOODS),                                                       # 14 goods
    one("Price", "Owned", "Order", "Cargo"),                           # 15 market labels
    one("Buy", "Sell", "Sell all", "Exit"),                            # 16 market buttons
    one("Savings", "Interest", "Deposit", "Withdraw"),                 # 17 bank form
    one("Loan", "Interest", "Borrow", "Repay"),                        # 18 loan form
    one("Price", "Owned", "Order", "Cargo"),                           # 19 equipment labels
    one("Cannon", "Chain shot", "Fire shot", "Fire ship"),             # 20 equipment
    one("January", "February", "March", "April", "May", "June", "July", "August",
        "September", "October", "November", "December"),              # 21 months
    one(*PERKS),                                                       # 22 perks / task items
    one("Apprentice", "Merchant", "Tycoon"),                           # 23 levels
    one("Class", "Hull", "Cannons", "Crew", "Cargo", "Price", "Sailing"),  # 24 ship for sale
    one("Class", "Sailing", "Hull", "Cargo", "Armament", "Crew", "Special ammo",
        "Chain shot", "Fire shot", "Fire ships"),                     # 25 log ship page
    [["Small", "trader"], ["Light", "trader"], ["Armed", "trader"], ["Cargo", "ship"],
     ["Large", "trader"], ["Warship"]],                                # 26 ship class
    one("Fast", "Fast", "Nimble", "Slow", "Steady", "Fast"),           # 27 ship sailing
    one("Goods", "Held", "Paid", "Price"),                             # 28 cargo table
    one("Beggar", "Deckhand", "Sailor", "Bosun", "Mate", "Captain", "Merchant", "Trader",
        "Magnate", "Tycoon", "Legend"),                                # 29 wealth ranks
]


def build_menu():
    assert len(MENU) <= 127
    data = b8(len(MENU))
    for group in MENU:
        assert len(group) <= 127
        data += b8(len(group))
        for entry in group:
            assert 1 <= len(entry) <= 127
            data += b8(len(entry))
            for s in entry:
                data += utf(s)
    return data


# ----------------------------------------------------------------------------------------------
# TEXT
# ----------------------------------------------------------------------------------------------
LINE_PX = 150


def lines(*paragraphs):
    """Wraps each paragraph into lines of at most LINE_PX pixels; '' gives an empty line."""
    out = []
    for p in paragraphs:
        if p == "":
            out.append("")
            continue
        cur = ""
        for word in p.split(" "):
            cand = word if not cur else cur + " " + word
            if text_width(cand) <= LINE_PX:
                cur = cand
            else:
                out.append(cur)
                cur = word
        out.append(cur)
    return out


def single(s):
    """One string; the code wraps it itself (parseText / formatText / wrapText)."""
    return [s]


TEXT = {
    0: lines("You are a young captain trading across the Caribbean.",
             "Buy goods where they are cheap and sell them where they are dear.", "",
             "In port, LEFT and RIGHT pick a building and FIRE goes in.",
             "Press 1 to leave port. On the sea map LEFT and RIGHT pick a port and FIRE sets sail.", "",
             "Each voyage takes a week. Each month the bank pays interest on savings "
             "and the moneylender adds interest to your loan.", "",
             "The left soft key opens the Captain's Log. The right soft key pauses the game.", "",
             "In battle your guns fire by themselves. Keys 3, 4 and 5 use special ammo "
             "and 1 flees.", "",
             "In the campaign, the office in your home port gives you tasks and rewards."),
    1: lines("Credits", "", "A game of trade and adventure on the high seas.", "",
             "Design, code and art by the game team.", "", "Thank you for playing!"),
    2: lines("Visit our website for news and more games:", "", "www.example.com"),
    3: lines("Send your questions and ideas to:", "", "help@example.com"),
    4: lines("Apprentice", "You start with a small sloop and 1,000 gold, free of debt. "
             "A gentle start for new captains."),
    5: lines("Merchant", "You start with a cutter and 6,000 gold, but you owe the "
             "moneylender 2,000 gold."),
    6: lines("Tycoon", "You start with a brigantine and 20,000 gold, but you owe "
             "60,000 gold and no bank will take your money."),
    7: lines("This level is locked.", "Win the campaign to open it."),
    8: lines("Your uncle has left you a small sloop and a few coins.",
             "Work for the trading company in your home port and make your name."),
    9: lines("The company trusts you with a fine cutter.",
             "Pay your debts, finish your tasks and grow rich."),
    10: lines("Your family is deep in debt.",
              "Only a great captain can win back its fortune. The company has one last chance "
              "for you."),
    11: lines("The Office", "", "The trading company gives out tasks here. Finish them to earn "
              "gold and rewards.", "", "New tasks wait at the office in your home port."),
    12: lines("The Market", "", "Buy and sell goods here. Prices change every week.", "",
              "Pick a good with LEFT and RIGHT, type an amount with the number keys, then "
              "choose Buy or Sell."),
    13: lines("The Moneylender", "", "Borrow up to twice your cash. The loan grows by its "
              "interest every month.", "", "Repay it as soon as you can."),
    14: lines("The Bank", "", "Keep your savings safe. The bank pays interest on them "
              "every month.", "", "Savings are not lost if your ship sinks."),
    15: lines("The Tavern", "", "Sailors talk here. Listen to the gossip, or buy a round of "
              "drinks to hear a useful tip."),
    16: lines("The Shipyard", "", "Repair your ship, buy a new one, or buy cannons and "
              "special ammo.", "", "Cannons take room in your hold."),
    17: lines("Captain's Log", "", "UP and DOWN choose a page and FIRE opens it.", "",
              "Here you find your task, your journal, your perks, your cargo and your ship."),
    18: lines("Enemy ships attack!", "", "Your cannons fire by themselves.",
              "LEFT and RIGHT choose the target.", "Press 1 to flee.",
              "Press 3, 4 or 5 for special ammo."),
    19: lines("Cannons", "", "Each cannon adds to your firepower. Buy more at the shipyard. "
              "Each cannon takes 5 units of cargo room."),
    20: lines("Chain shot - key 3", "", "Fires one shot at every enemy ship at once."),
    21: lines("Fire shot - key 4", "", "One heavy shot that does great damage to the "
              "target."),
    22: lines("Fire ship - key 5", "", "Sets the whole enemy fleet on fire. Rare and costly, "
              "so use it well."),
    23: lines("Welcome, captain. The company is glad to see you."),
    24: lines("Good day, captain. We have been waiting for you."),
    25: lines("Ah, captain! Come in, come in."),
    26: lines("The clerk looks up from his papers and nods."),
    27: lines("Welcome back. How goes the work?"),
    28: lines("The company always has need of a good captain."),
    29: lines("We have no work for you here, captain."),
    30: lines("Sorry, nothing for you today. Try the office in your home port."),
    31: lines("The clerk shakes his head. No work here."),
    32: lines("All our ships are busy, but we have no task for you."),
    33: lines("Come back another time, captain."),
    34: lines("No orders for you here. Good sailing!"),
    35: lines("You sail as a free trader. The company has no tasks for you."),
    36: lines("Free traders make their own luck. No tasks here."),
    37: lines("Need gold, captain? I lend to anyone with a ship."),
    38: lines("My rates are fair... for a moneylender."),
    39: lines("Borrow today, pay tomorrow. With interest, of course."),
    40: lines("A loan could buy you a bigger cargo."),
    41: lines("Come in. Let us talk about money."),
    42: lines("I never forget a debt, captain."),
    43: lines("Gold for your plans? Sit down."),
    44: lines("Welcome to the bank. Your gold is safe with us."),
    45: lines("Savings grow a little every month."),
    46: lines("Good day, captain. Deposit or withdraw?"),
    47: lines("A wise captain keeps some gold in the bank."),
    48: lines("Our vault has never been robbed."),
    49: lines("The banker counts his coins and smiles."),
    50: lines("Interest is paid at the start of each month."),
    51: lines("Your family's debts are known here. The bank will not serve you."),
    52: lines("Sorry, captain. We take no deposits from you."),
    53: lines("The banker turns you away at the door."),
    54: lines("Welcome to the tavern, captain! Sit and rest awhile."),
    55: lines("What will it be, captain?"),
    56: lines("The room is loud with sailors' songs."),
    57: lines("The barmaid waits for your order."),
    58: lines("A fiddler plays in the corner."),
    59: lines("Old sailors sit by the fire."),
    60: lines("The rum here is strong and cheap."),
    61: lines("A parrot shouts from the bar."),
    62: lines("Someone is telling a story of a sea monster."),
    63: lines("Dice rattle on a table nearby."),
    64: lines("A sailor whispers: buy sugar cheap and sell it dear."),
    65: lines("An old captain says: keep gold in the bank before long voyages."),
    66: lines("A trader says: prices change every week. Check the log."),
    67: lines("A gunner says: more cannons win more battles."),
    68: lines("A pilot says: pirates like the long routes."),
    69: lines("A clerk says: repay loans early, the interest adds up."),
    70: lines("A shipwright says: a bigger hold means bigger profits."),
    71: lines("They say a ghost ship sails at night."),
    72: lines("The governor is said to be looking for brave captains."),
    73: lines("Pirates were seen near the islands last week."),
    74: lines("A storm sank three ships last month."),
    75: lines("The navy is building new warships."),
    76: lines("Someone found gold coins on the beach."),
    77: lines("The price of rum will rise soon, they say."),
    78: lines("Welcome to the shipyard. Need repairs?"),
    79: lines("The shipwrights are hard at work."),
    80: lines("Fine ships for sale, captain."),
    81: lines("Cannons, ammo and ships. What do you need?"),
    82: lines("Your ship looks tired, captain."),
    83: lines("The harbor is quiet today."),
    84: lines("Pay for the repairs?"),
    85: lines("Buy this ship?"),
    86: lines("You do not have enough gold."),
    87: lines("You have no loan to repay."),
    88: lines("Repay your loan before you borrow again."),
    89: lines("You can borrow at most twice your cash."),
    90: lines("The largest loan is 5,000,000 gold."),
    91: lines("You do not have that much in savings."),
    92: lines("Nothing happens."),
    93: single("Your ship can carry only %N units of cargo."),
    94: single("This ship can carry only %N cannons."),
    95: lines("You can own at most 999 of each kind."),
    96: lines("You do not have that many to sell."),
    97: lines("Your ship needs no repairs."),
    98: single("Good news! Merchants in %P now trade with you."),
    99: single("A new trade route to %P is open."),
    100: lines("Enemy ships ahead!", "Good luck, captain!"),
    101: single("Victory! You took %N gold in prize money."),
    102: single("A storm blew your ship off course. You now head for %P."),
    103: lines("A storm! Your crew held on and the ship stayed on course."),
    104: lines("Your hold is overloaded. Sell some cargo before you sail."),
    105: lines("No task yet.", "Visit the office in your home port to find work."),
    106: lines("Sturdy hull", "Your hull is 10% stronger."),
    107: lines("Oak planking", "Your hull is 20% stronger."),
    108: lines("Trade license", "You may trade in every market."),
    109: lines("Bigger hold", "Your hold carries 20% more."),
    110: lines("Family debt", "You carry your family's old debts."),
    111: lines("Loan rate halved", "The moneylender charges half the interest."),
    112: lines("Interest-free loan", "Your loan no longer grows."),
    113: lines("Full refit", "Your ship is repaired and its hold is 20% bigger."),
    114: lines("Harbor pass", "Harbor masters know your name."),
    115: lines("Guild seal", "The merchant guild trusts you."),
    116: lines("Navy friendship", "The navy is on your side."),
    117: lines("Captain's medal", "A medal for brave service."),
    118: lines("Merchant's badge", "The company counts you as one of its own."),
    119: lines("Extra hold", "Your hold carries 20% more."),
    120: lines("Better savings", "The bank pays you more interest."),
    121: lines("Iron plating", "Your hull is 20% stronger."),
    122: lines("Governor's favor", "The governor remembers your help."),
    123: lines("New trade route", "A new port is open to you."),
    124: lines("Sealed letter", "A letter from the company. Do not open it."),
    125: lines("Medicine chest", "Medicine for the sick in port."),
    126: lines("Signed contract", "The contract must reach the company."),
    127: lines("Ship's pilot", "A pilot who knows the safe channels."),
    128: lines("Governor's cargo", "Crates with the governor's seal."),
    129: lines("Rare spices", "Spices worth a small fortune."),
    130: lines("Tax money", "The island's taxes, owed to the company."),
    131: lines("Old map", "A map that shows the way to a treasure."),
    132: lines("Treasure chest", "Gold and jewels from the map's island."),
    133: lines("Passenger", "A merchant who paid for safe passage."),
    134: lines("Gunpowder", "Barrels of powder for the fort."),
    135: lines("Fleet orders", "Orders for the navy fleet."),
    136: lines("Royal charter", "The charter that makes the company yours."),
    137: lines("Stolen goods", "Goods taken back from the pirates."),
    138: lines("Prisoner", "A pirate captain in chains."),
    139: lines("Gold bars", "Gold from the fort's vault."),
    140: lines("Free trade", "No tasks. Buy low, sell high and grow your fortune."),
    141: single("Your ship went down in %Y. You had %G gold, the fortune of a %R. Your crew "
                "pulled you from the sea and you may sail again."),
    142: single("Customs officers in %P seized all your %G!"),
    143: lines("The sea is calm."),
    144: lines("Congratulations!", "You finished every task and the company is proud of you.",
               "The Tycoon level is now open."),
    145: lines("Congratulations!", "Your debts are paid and the company is in your hands."),
    146: lines("Congratulations!", "Your family's fortune is won back. You are a true "
               "tycoon of the seas!"),
}
assert sorted(TEXT) == list(range(147))
for _i, _l in TEXT.items():
    for _s in _l:
        assert text_width(_s) <= 160 or len(_l) == 1, (_i, _s)


def build_text():
    n = len(TEXT)
    base = 3 * n
    blobs = []
    pos = base
    index = b""
    for i in range(n):
        strs = TEXT[i]
        assert 1 <= len(strs) <= 127
        blob = b"".join(utf(s) for s in strs)
        off = pos - 3 * (i + 1)
        assert 0 <= off <= 32767, ("offset does not fit a short", i, off)
        index += b8(len(strs)) + s16(off)
        blobs.append(blob)
        pos += len(blob)
    return index + b"".join(blobs)


# ----------------------------------------------------------------------------------------------
# task files T0..T36
# Places: 0 office, 1 market, 2 moneylender, 3 bank, 4 tavern, 5 shipyard.
# Port arguments are allowedIndexes columns (0..6); "{n}" in text shows that port's name.
# ----------------------------------------------------------------------------------------------
O, M, L, B, T, S = 0, 1, 2, 3, 4, 5
PLACE_NAME = {O: "office", L: "moneylender", B: "bank", T: "tavern", S: "shipyard"}


def sub0(title, port, place, button, text, done):
    return dict(mode=0, title=title, port=port, place=place, strs=[button, text, done])


def buy(goods, qty, port, title=None):
    title = title or "Buy %d %s in {%d}." % (qty, GOODS[goods], port)
    return dict(mode=1, title=title, port=port, place=M, goods=goods, qty=qty)


def deposit(amount, port, title=None):
    title = title or "Deposit %s gold in the bank in {%d}." % (format(amount, ","), port)
    return dict(mode=2, title=title, port=port, place=B, amount=amount)


def route(dest, src, title, pirate=None, talk=None):
    return dict(mode=3, title=title, port=dest, place=0, src=src, pirate=pirate, talk=talk)


def arrive(port, title, fort=None):
    return dict(mode=4, title=title, port=port, place=0, fort=fort)


def fights(n, title=None):
    title = title or ("Sink a pirate ship on any voyage." if n == 1 else
                      "Sink pirate ships on %d voyages." % n)
    return dict(mode=5, title=title, port=10, place=0, n=n)


def at(place, port, title, button, text, done="Thank you"):
    return sub0(title, port, place, button, text, done)


def report(port=0, text="Well done, captain! Here is your reward.", button="Report"):
    return sub0("Report to the office in {%d}." % port, port, O, button, text, "Thank you")


PIRATES = ("Pirates!", "A pirate ship blocks your way and runs out its guns.", "Fight")
FORT = ("Fort guns!", "The guns of the fort open fire on your ship.", "Attack")


def task(title, reward, desc, subs, button="Set sail"):
    return dict(title=title, reward=reward, desc=desc, subs=subs, button=button)


TASKS = {
    0: task("Bring fish from {1} to feed the company's workers.", 500,
            "The company needs fish. Buy 10 Fish in {1}, then report back to the office here.",
            [buy(0, 10, 1), report()]),
    1: task("Buy cloth in {2} for new sails.", 800,
            "The sailmakers need cloth. Buy 10 Cloth in {2} and report back here.",
            [buy(1, 10, 2), report()]),
    2: task("Carry a sealed letter to {2}.", 1000,
            "Take this sealed letter to the moneylender in {2}. Bring his answer to the tavern "
            "here, where our agent waits.",
            [at(L, 2, "Give the sealed letter to the moneylender in {2}.", "Give letter",
                "The moneylender reads the letter and writes an answer.", "Take answer"),
             at(T, 0, "Bring the answer to our agent in the tavern in {0}.", "Find agent",
                "The agent takes the answer and pays you for your trouble.")]),
    3: task("Fetch medicine for {0}.", (13, "Extra hold"),
            "Sickness has come to our port. A doctor in {3} has medicine. Find him at the "
            "tavern there and bring the medicine chest back to the office.",
            [at(T, 3, "Find the doctor at the tavern in {3}.", "Find doctor",
                "The doctor gives you a chest of medicine.", "Take chest"),
             report(0, "The medicine will save many lives. Thank you, captain!",
                    "Deliver chest")]),
    4: task("Hunt down a pirate ship.", (17, "A new trade route"),
            "Pirates attack our ships. Sink one pirate ship on any voyage, then report back "
            "here.",
            [fights(1), report(0, "The seas are a little safer now. Our partners in a new "
                               "port will trade with you.")]),
    5: task("Sell rum to the shipwrights in {1}.", 2000,
            "Buy 15 Rum in {4}. The shipwrights in {1} want it. Then report back here.",
            [buy(2, 15, 4),
             at(S, 1, "Bring the rum to the shipyard in {1}.", "Deliver rum",
                "The shipwrights cheer and pay for the rum."),
             report()]),
    6: task("Break the blockade at {3}.", (5, "Loan rate halved"),
            "Enemies hold the fort at {3}. Sail there and silence its guns, then report back.",
            [arrive(3, "Sail to {3} and attack the fort.", FORT), report()]),
    7: task("Carry a contract through pirate waters.", 3000,
            "Buy 15 Cloth in {4}, sail the pirate waters to {1}, get the medicine chest from "
            "the shipyard there, deliver it to the tavern in {4}, then bring the signed "
            "contract to the tavern here.",
            [buy(1, 15, 4),
             route(1, 4, "Sail from {4} to {1} through pirate waters.", PIRATES),
             at(S, 1, "Visit the shipyard in {1}.", "Ask shipwright",
                "The shipwright hands you a medicine chest for {4}.", "Take chest"),
             at(T, 4, "Deliver the medicine chest to the tavern in {4}.", "Deliver",
                "The innkeeper signs the contract and gives it to you.", "Take contract"),
             at(T, 0, "Bring the signed contract to the tavern in {0}.", "Hand over",
                "Our agent takes the contract and pays you.")]),
    8: task("Hire a pilot in {4}.", (15, "Iron plating"),
            "A pilot in {4} knows the safe channels to {3}. Hire him at the tavern, sail with "
            "him to {3}, then pay his wages at the bank here.",
            [at(T, 4, "Hire the pilot at the tavern in {4}.", "Hire pilot",
                "The pilot joins your crew.", "Welcome"),
             route(3, 4, "Sail with the pilot from {4} to {3}.", PIRATES),
             at(B, 0, "Pay the pilot's wages at the bank in {0}.", "Pay pilot",
                "The pilot is paid. The company rewards you with iron plates for your hull.")]),
    9: task("Carry the governor's cargo.", (17, "A new trade route"),
            "Collect the governor's cargo at the office in {1}, sail it to {3}, keep it safe "
            "from pirates and hand it to the shipyard there.",
            [at(O, 1, "Collect the governor's cargo at the office in {1}.", "Collect",
                "The governor's men load the crates.", "Set sail"),
             route(3, 1, "Sail from {1} to {3}.", PIRATES),
             fights(1, "Sink a pirate ship that hunts the cargo."),
             at(S, 3, "Hand the cargo to the shipyard in {3}.", "Hand over",
                "The shipwrights sign for the governor's cargo.", "Done"),
             report(0, "The governor is pleased. A new port is open to you.")]),
    10: task("Bring rare spices home.", 6000,
             "Buy 20 Cloth in {5}, sink a pirate, meet the spice trader at the office in {5}, "
             "and bring his spices safely to the tavern here.",
             [buy(1, 20, 5), fights(1),
              at(O, 5, "Meet the spice trader at the office in {5}.", "Meet trader",
                 "The trader swaps his spices for your cloth.", "Set sail"),
              route(0, 5, "Sail the spices from {5} to {0}.", PIRATES),
              at(T, 0, "Deliver the spices to the tavern in {0}.", "Deliver",
                 "The spices are sold for a fine price.")]),
    11: task("Collect the tax money.", (14, "Better savings"),
             "The moneylender in {2} holds the island's taxes. Collect them and bring them "
             "here.",
             [at(L, 2, "Collect the tax money from the moneylender in {2}.", "Collect",
                 "The moneylender counts out the taxes.", "Take gold"),
              report(0, "All the taxes are here. The bank will pay you better interest.",
                     "Deliver taxes")]),
    12: task("Follow the old map.", 8000,
             "There is talk of an old treasure map in {4}. Hear the story at the tavern, win "
             "the map from the pirates and follow it to {5}.",
             [at(T, 4, "Hear the story at the tavern in {4}.", "Listen",
                 "Pirates stole the map. Sink two of their ships to get it back.", "Go"),
              fights(2, "Sink pirate ships on 2 voyages to win the map."),
              arrive(5, "Follow the old map to {5}.", FORT),
              report(0, "A treasure chest! The company shares it with you.",
                     "Show treasure")]),
    13: task("Open the route to {5}.", (17, "A new trade route"),
             "Pirates block the way to {5}. Sail there, clear the route and report back.",
             [route(5, 0, "Sail between {0} and {5}.", PIRATES),
              report(0, "The route is open. A new port will trade with you.")]),
    14: task("Bring a passenger home.", 10000,
             "Buy 25 Fish in {6} for the voyage, have a cabin built at the shipyard in {3}, "
             "meet the passenger at the tavern in {6} and bring him here.",
             [buy(0, 25, 6),
              at(S, 3, "Have a cabin built at the shipyard in {3}.", "Build cabin",
                 "The shipwrights build a fine cabin.", "Thank you"),
              at(T, 6, "Meet the passenger at the tavern in {6}.", "Meet",
                 "The passenger comes aboard.", "Welcome"),
              report(0, "The passenger is home safe and pays well.", "Arrive")]),
    15: task("Supply the navy.", (7, "A full refit"),
             "The navy needs supplies. Save 3,000 gold in {6}, buy 30 Cloth in {4}, run the "
             "pirate waters, and help the navy in {1}.",
             [deposit(3000, 6), buy(1, 30, 4),
              route(6, 4, "Sail from {4} to {6}.", PIRATES),
              at(T, 6, "Meet the navy officer at the tavern in {6}.", "Meet",
                 "The officer asks you to break the siege of {1}.", "Go"),
              arrive(1, "Break the siege of {1}.", FORT),
              at(S, 1, "Deliver the cloth to the shipyard in {1}.", "Deliver",
                 "The navy's ships get new sails.", "Done"),
              fights(2), report(0, "The navy thanks you with a full refit of your ship.")]),
    16: task("Take the fort at {5}.", (6, "Interest-free loan"),
             "Sail to {5} and take the fort, then report back.",
             [arrive(5, "Sail to {5} and attack the fort.", FORT),
              report(0, "The fort is ours. The moneylender will no longer charge you "
                     "interest.")]),
    17: task("A letter of credit.", 15000,
             "Get a letter of credit from the bank in {4}, buy 30 Rum there, sail it to the "
             "shipyard in {6}, beat the pirates and save 5,000 gold at home.",
             [at(B, 4, "Ask the bank in {4} for a letter of credit.", "Ask",
                 "The banker writes you a letter of credit.", "Thank you"),
              buy(2, 30, 4), route(6, 4, "Sail from {4} to {6}.", PIRATES),
              at(S, 6, "Deliver the rum to the shipyard in {6}.", "Deliver",
                 "The shipwrights pay in gold.", "Done"),
              fights(2), deposit(5000, 0), report()]),
    18: task("Powder for the fleet.", 20000,
             "A long task. Gather sugar, gunpowder and orders for the fleet, and follow the "
             "orders of the company.",
             [at(O, 1, "Get your orders at the office in {1}.", "Orders",
                 "Buy 20 Sugar here and sail to {5}.", "Go"),
              buy(3, 20, 1), route(5, 1, "Sail from {1} to {5}.", PIRATES),
              at(T, 5, "Find the powder maker at the tavern in {5}.", "Find",
                 "He will sell powder if the moneylender in {3} pays him.", "Go"),
              at(L, 3, "Arrange payment with the moneylender in {3}.", "Pay",
                 "The powder is yours. Take it to the shipyard in {6}.", "Take powder"),
              at(S, 6, "Deliver the gunpowder to the shipyard in {6}.", "Deliver",
                 "The admiral gives you the fleet orders for {0}.", "Take orders"),
              route(0, 6, "Carry the fleet orders from {6} to {0}.", PIRATES,
                    ("Orders delivered", "The fleet sails at dawn.", "Sail on")),
              fights(2), deposit(8000, 4),
              at(T, 4, "Celebrate with the crew at the tavern in {4}.", "Celebrate",
                 "The crew drinks to your health.", "Cheers"),
              report(0, "The fleet is ready thanks to you.")]),
    19: task("The royal charter.", 50000,
             "The king will grant the company a royal charter. Earn it with trade and courage "
             "and bring it home.",
             [at(O, 2, "Get instructions at the office in {2}.", "Orders",
                 "Buy 40 Fish here for the king's men.", "Go"),
              buy(0, 40, 2), route(3, 2, "Sail from {2} to {3}.", PIRATES),
              at(S, 3, "Get your ship checked at the shipyard in {3}.", "Check",
                 "Your ship is ready for war.", "Go"),
              arrive(6, "Attack the pirate fort at {6}.", FORT),
              at(B, 6, "Claim the bounty at the bank in {6}.", "Claim",
                 "The bounty is paid. The king's envoy waits in {5}.", "Go"),
              fights(3),
              at(T, 5, "Meet the king's envoy at the tavern in {5}.", "Meet",
                 "The envoy gives you the royal charter.", "Take charter"),
              route(0, 5, "Carry the royal charter from {5} to {0}.", PIRATES,
                    ("Safe at last", "The charter is safe in your cabin.", "Sail on")),
              at(B, 0, "Store the charter in the bank vault in {0}.", "Store",
                 "The charter is locked in the vault.", "Done"),
              report(0, "The company holds a royal charter! You are its greatest captain.")]),
    20: task("Cloth for the company.", 2000,
             "Buy 15 Cloth in {1} and bring it safely home.",
             [buy(1, 15, 1), route(0, 1, "Sail from {1} to {0}.", PIRATES), report()]),
    21: task("Buy an old map.", (9, "Guild seal"),
             "A sailor in {3} sells an old map. Buy it at the tavern and bring it here.",
             [at(T, 3, "Buy the old map at the tavern in {3}.", "Buy map",
                 "The sailor sells you a torn old map.", "Take map"),
              report(0, "The guild will study the map. Take this seal as thanks.",
                     "Show map")]),
    22: task("Prove your worth.", 7000,
             "Save 4,000 gold in the bank in {2} and sink pirates on 2 voyages.",
             [deposit(4000, 2), fights(2), report()]),
    23: task("Rum for the fort.", 9000,
             "Order barrels at the shipyard in {5}, buy 30 Rum there and bring it to {2}.",
             [at(S, 5, "Order barrels at the shipyard in {5}.", "Order",
                 "The barrels are ready.", "Thank you"),
              buy(2, 30, 5), arrive(2, "Fight your way into {2}.", FORT), report()]),
    24: task("Settle old accounts.", (10, "Navy friendship"),
             "Settle the company's accounts with the moneylender, then buy 40 Sugar in {6} "
             "and sink pirates on 2 voyages.",
             [at(L, 0, "Settle accounts with the moneylender in {0}.", "Settle",
                 "The accounts are settled.", "Good"),
              route(6, 0, "Sail from {0} to {6}.", PIRATES), buy(3, 40, 6), fights(2),
              report()]),
    25: task("Take back stolen goods.", 25000,
             "Pirates hold stolen goods in the fort at {4}. Take them back and bring them to "
             "the tavern here.",
             [arrive(4, "Attack the pirate fort at {4}.", FORT),
              route(0, 4, "Carry the goods from {4} to {0}.", PIRATES),
              at(T, 0, "Return the goods to their owners at the tavern in {0}.", "Return",
                 "The owners pay you a rich reward.")]),
    26: task("The royal charter.", 60000,
             "The king will grant the company a royal charter. Earn it and bring it home.",
             [at(O, 3, "Get instructions at the office in {3}.", "Orders",
                 "Buy 40 Rum here for the king's men.", "Go"),
              buy(2, 40, 3), route(5, 3, "Sail from {3} to {5}.", PIRATES),
              at(B, 5, "Collect the king's gold at the bank in {5}.", "Collect",
                 "The gold is loaded.", "Go"),
              arrive(4, "Attack the pirate fort at {4}.", FORT),
              at(T, 4, "Find the king's envoy at the tavern in {4}.", "Find",
                 "The envoy asks you to sink more pirates.", "Go"),
              fights(3), deposit(10000, 6),
              route(0, 6, "Carry the royal charter from {6} to {0}.", PIRATES,
                    ("Safe at last", "The charter is safe in your cabin.", "Sail on")),
              at(L, 0, "Pay off the company's debts with the moneylender in {0}.", "Pay",
                 "The company is free of debt.", "Done"),
              report(0, "The company holds a royal charter! You are its greatest captain.")]),
    27: task("Rum for the crew.", 5000,
             "Buy 20 Rum in {1} for the crew and report back.",
             [buy(2, 20, 1), report()]),
    28: task("Catch a pirate captain.", (11, "Captain's medal"),
             "Sink a pirate ship, learn where its captain hides at the tavern in {3}, and "
             "take him at {2}.",
             [fights(1),
              at(T, 3, "Ask about the pirate captain at the tavern in {3}.", "Ask",
                 "He hides in the fort at {2}.", "Go"),
              arrive(2, "Storm the fort at {2}.", FORT),
              report(0, "The pirate captain is in chains. Take this medal.",
                     "Hand over prisoner")]),
    29: task("Sugar run.", 15000,
             "Ask the bank in {1} for credit, buy 30 Sugar in {4} and bring it home.",
             [at(B, 1, "Ask the bank in {1} for credit.", "Ask",
                 "The banker agrees to vouch for you.", "Thank you"),
              buy(3, 30, 4), route(0, 4, "Sail from {4} to {0}.", PIRATES), report()]),
    30: task("Clear the pirate route.", 12000,
             "Pirates prey on ships between {2} and {4}. Clear them out.",
             [route(4, 2, "Sail between {2} and {4}.", PIRATES), report()]),
    31: task("Hire a pilot in {2}.", 18000,
             "Hire the pilot at the tavern in {2} and sail with him to {3}, then report.",
             [at(T, 2, "Hire the pilot at the tavern in {2}.", "Hire",
                 "The pilot joins your crew.", "Welcome"),
              route(3, 2, "Sail with the pilot from {2} to {3}.", PIRATES),
              report(0, "The pilot has shown you the safe channels.")]),
    32: task("Gold from the fort.", (16, "Governor's favor"),
             "Sink pirates on 2 voyages, then take the gold from the fort at {5}.",
             [fights(2), arrive(5, "Attack the fort at {5}.", FORT),
              report(0, "The governor gets his gold back and will not forget you.",
                     "Deliver gold")]),
    33: task("Gunpowder for {1}.", 30000,
             "Buy gunpowder from the moneylender in {5} and carry it to {1}.",
             [at(L, 5, "Buy the gunpowder from the moneylender in {5}.", "Buy",
                 "The barrels of powder are loaded.", "Go"),
              route(1, 5, "Carry the gunpowder from {5} to {1}.", PIRATES),
              report(0, "The powder reached {1} safely.")]),
    34: task("Rum for the navy.", (15, "Iron plating"),
             "Buy 50 Rum in {6}, sink pirates on 3 voyages, visit the shipyard in {4} and "
             "break the siege of {1}.",
             [buy(2, 50, 6), fights(3),
              at(S, 4, "Visit the shipyard in {4}.", "Visit",
                 "The shipwrights fit iron plates.", "Thank you"),
              arrive(1, "Break the siege of {1}.", FORT), report()]),
    35: task("Powder for the fleet.", 50000,
             "A long task. Gather sugar, gunpowder and orders for the fleet, and follow the "
             "orders of the company.",
             [at(O, 1, "Get your orders at the office in {1}.", "Orders",
                 "Buy 30 Sugar here and sail to {5}.", "Go"),
              buy(3, 30, 1), route(5, 1, "Sail from {1} to {5}.", PIRATES),
              at(L, 5, "Pay the powder maker through the moneylender in {5}.", "Pay",
                 "The powder maker waits in {6}.", "Go"),
              at(T, 6, "Find the powder maker at the tavern in {6}.", "Find",
                 "He gives you the gunpowder for {3}.", "Take powder"),
              at(S, 3, "Deliver the gunpowder to the shipyard in {3}.", "Deliver",
                 "The admiral gives you the fleet orders for {0}.", "Take orders"),
              route(0, 3, "Carry the fleet orders from {3} to {0}.", PIRATES,
                    ("Orders delivered", "The fleet sails at dawn.", "Sail on")),
              fights(2),
              at(B, 1, "Collect the navy's payment at the bank in {1}.", "Collect",
                 "The navy pays in gold.", "Thank you"),
              at(T, 4, "Celebrate with the crew at the tavern in {4}.", "Celebrate",
                 "The crew drinks to your health.", "Cheers"),
              report(0, "The fleet is ready thanks to you.")]),
    36: task("The royal charter.", 100000,
             "The king will grant your family a royal charter. Earn it and win back your "
             "fortune.",
             [at(O, 2, "Get instructions at the office in {2}.", "Orders",
                 "Buy 50 Fish here for the king's men.", "Go"),
              buy(0, 50, 2), route(3, 2, "Sail from {2} to {3}.", PIRATES),
              at(S, 3, "Get your ship checked at the shipyard in {3}.", "Check",
                 "Your ship is ready for war.", "Go"),
              arrive(6, "Attack the pirate fort at {6}.", FORT),
              at(T, 6, "Meet the spy at the tavern in {6}.", "Meet",
                 "The king's envoy waits in {5}.", "Go"),
              fights(3),
              at(L, 5, "Meet the king's envoy at the moneylender in {5}.", "Meet",
                 "The envoy gives you the royal charter.", "Take charter"),
              route(0, 5, "Carry the royal charter from {5} to {0}.", PIRATES,
                    ("Safe at last", "The charter is safe in your cabin.", "Sail on")),
              at(B, 0, "Store the charter in the bank vault in {0}.", "Store",
                 "The charter is locked in the vault.", "Done"),
              report(0, "Your family holds a royal charter! Its fortune is won back.")]),
}
assert sorted(TASKS) == list(range(37))
SPECIAL_FILES = (2, 7, 8, 10, 25)     # GameWorld.3: office does not finish these tasks


def validate_task(f, t):
    subs = t["subs"]
    assert len(subs) == len(ANIM_FRAMES[f]), (f, "subtask count must equal animFrames length")
    lv = levels_of(f)
    top = max_port_index(f)

    def port_ok(p):
        return p == 10 or 0 <= p <= top
    for j, s in enumerate(subs):
        assert port_ok(s["port"]), (f, j, "port not reachable", s["port"], top)
        m = s["mode"]
        if m == 0:
            assert s["place"] in (O, L, B, T, S)
            for l in lv:
                assert has_building(l, s["port"], s["place"]), (f, j, l, "no such building")
        elif m == 1:
            assert 0 <= s["goods"] <= 3 and 1 <= s["qty"] <= 60
        elif m == 2:
            assert 2 not in lv, (f, "deposit task on level 2")
            for l in lv:
                assert has_building(l, s["port"], B), (f, j, l, "no bank")
        elif m == 3:
            assert port_ok(s["src"]) and s["src"] != s["port"]
    texts = [t["title"], t["desc"], t["button"]]
    if isinstance(t["reward"], tuple):
        texts.append(t["reward"][1])
    for s in subs:
        texts.append(s["title"])
        for k in ("strs", "pirate", "talk", "fort"):
            if s.get(k):
                texts.extend(s[k])
    for x in texts:
        assert "%" not in x and "~" not in x and "\\" not in x, (f, x)
        for k in range(10):
            if "{%d" % k in x:
                assert k <= top, (f, "text names a port not yet reachable", x)
    last = subs[-1]
    assert last["mode"] == 0, (f, "last subtask must be mode 0 (finished by a building)")
    if f in SPECIAL_FILES:
        assert last["place"] in (B, T, S), f
    else:
        assert last["place"] == O, f      # also required for the last task (alertLevel 19)
    for j, s in enumerate(subs[:-1]):
        if s["mode"] == 0:
            assert s["place"] in (O, L, B, T, S)


def build_task(f, t):
    validate_task(f, t)
    head_rest = b8(0) + b8(0)           # source port: allowedIndexes column 0 (home); place office
    head_rest += utf(t["title"])
    if isinstance(t["reward"], tuple):
        code, text = t["reward"]
        head_rest += b8(1) + b8(code) + utf(text)
    else:
        head_rest += b8(0) + s32(t["reward"])
    head_rest += utf(t["desc"]) + utf(t["button"])
    recs = []
    for s in t["subs"]:
        r = utf(s["title"]) + b8(s["mode"]) + b8(s["port"]) + b8(s["place"])
        m = s["mode"]
        if m == 0:
            r += b"".join(utf(x) for x in s["strs"])
        elif m == 1:
            r += b8(s["goods"]) + b8(s["qty"])
        elif m == 2:
            r += s32(s["amount"])
        elif m == 3:
            r += b8(s["src"]) + b8(0)
            if s["pirate"]:
                r += b8(1) + b"".join(utf(x) for x in s["pirate"])
            else:
                r += b8(0)
            if s["talk"]:
                r += b8(1) + b"".join(utf(x) for x in s["talk"])
            else:
                r += b8(0)
        elif m == 4:
            if s["fort"]:
                r += b8(1) + b"".join(utf(x) for x in s["fort"])
            else:
                r += b8(0)
            r += b8(0)                  # no after-battle conversation (see report)
        elif m == 5:
            r += b8(s["n"])
        recs.append(r)
    n = len(recs)
    pos = 1 + 4 * n + len(head_rest)
    offs = []
    for r in recs:
        offs.append(pos)
        pos += len(r)
    return b8(n) + b"".join(s32(o) for o in offs) + head_rest + b"".join(recs)


# ----------------------------------------------------------------------------------------------
# /1.ott  Nokia Smart Messaging ringing tone (bit packed)
# ----------------------------------------------------------------------------------------------
def build_ott():
    bits = []

    def put(value, n):
        for k in range(n - 1, -1, -1):
            bits.append((value >> k) & 1)
    put(0x02, 8)                # command length: 2 commands
    put(0b0100101, 7)           # ringing-tone programming
    put(0, 1)                   # filler
    put(0b0011101, 7)           # sound
    put(0b001, 3)               # basic song
    title = b"Wind"
    put(len(title), 4)
    for c in title:
        put(c, 8)
    put(1, 8)                   # one song pattern
    notes = [(1, 3), (5, 3), (8, 3), (1, 2)]   # C E G (1/8), C (1/4)
    put(0b001, 3)               # pattern header
    put(0b00, 2)                # pattern A
    put(0b0000, 4)              # no loop
    put(3 + len(notes), 8)      # instructions in the pattern
    put(0b011, 3); put(0b01, 2)             # scale: A5 = 880 Hz
    put(0b100, 3); put(0b00, 2)             # style: natural
    put(0b101, 3); put(0b01110, 5)          # tempo: 100 bpm
    for note, dur in notes:
        put(0b010, 3); put(note, 4); put(dur, 3); put(0, 2)
    while len(bits) % 8:
        bits.append(0)          # filler to the octet boundary
    put(0x00, 8)                # command end
    out = bytearray()
    for k in range(0, len(bits), 8):
        v = 0
        for b in bits[k:k + 8]:
            v = (v << 1) | b
        out.append(v)
    return bytes(out)


# ----------------------------------------------------------------------------------------------
def main():
    os.makedirs(OUT, exist_ok=True)
    write("/ig.png", png(100, 60))
    write("/sandlot.png", png(240, 320))
    write("/pngAtt", build_pngatt())
    write("sprPng0", build_sprpng(0, 106))
    write("/0.png", png(13 * 11, 8 * 12))      # font page 0: chars 0x20..0x87
    write("/1.png", png(13 * 11, 8 * 12))      # font page 1
    write("/2.png", png(11 * 11, 12))          # digits "0123456789:"
    write("/3.png", png(160, 30))              # title, drawn TOP|HCENTER at (88, 5) / (88, 40)
    write("/7.png", png(176, 36))              # bottom bar, drawn BOTTOM|LEFT at (0, 208)
    write("/9.png", png(176, 188))             # sea map, drawn TOP|LEFT at (0, 20)
    write("/til0.png", png(128, 128))          # 16 x 16 tiles of 8 x 8
    w, h = 130, 40
    write("/0", s16(w) + s16(h) + bytes(w * h))
    write("/MENU", build_menu())
    write("TEXT", build_text())
    write("/sin", b"".join(s16(int(round(10000 * math.sin(math.radians(i))))) for i in range(91)))
    for f in range(37):
        write("T%d" % f, build_task(f, TASKS[f]))
    write("/1.ott", build_ott())


if __name__ == "__main__":
    main()
