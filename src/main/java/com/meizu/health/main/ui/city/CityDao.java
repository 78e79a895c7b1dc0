/*
 * Gives cities their own DAO type, through which CityManager calls the inherited static database
 * methods.
 */
package com.meizu.health.main.ui.city;

import com.meizu.health.orm.HDBDao;

public class CityDao extends HDBDao {
}
